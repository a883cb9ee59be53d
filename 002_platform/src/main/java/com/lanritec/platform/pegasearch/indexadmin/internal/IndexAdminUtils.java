package com.lanritec.platform.pegasearch.indexadmin.internal;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataModelCacheImpl;
import com.lanritec.platform.pegasearch.internal.FTSSettings;

/**
 * Reads the classes' search settings.
 */
public final class IndexAdminUtils
{
    private IndexAdminUtils()
    {
    }

    /**
     * The class's own Data-CustomProperties-Search instance, or null.
     *
     * @param tenant           the tenant whose settings are read; null for the current one
     * @param useDataInstances handed to the cache
     */
    public static ClipboardPage getCustomSearchPropertiesInstanceForClass(String className, PRThread thread, FTSDataModelCacheImpl dataCache,
            String tenant, boolean useDataInstances, FTSSettings ftsSettings)
    {
        return dataCache.get(className, tenant, thread, useDataInstances).getModelPage();
    }
}
