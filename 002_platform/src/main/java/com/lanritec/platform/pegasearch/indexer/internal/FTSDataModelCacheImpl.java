package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * Caches each class's search settings: its Data-CustomProperties-Search instance (keyed by pyClassName),
 * per tenant. A class found with settings is kept; one without is looked up again next time.
 */
@Singleton
public class FTSDataModelCacheImpl
{
    static final String CUSTOM_PROPERTIES_CLASS = "Data-CustomProperties-Search";

    private final Map<String, CachedEntry> entries = new ConcurrentHashMap<>();

    /**
     * @param useDataInstances whether the class's settings are kept as data instances; they are the only
     *                         form this node stores, so the flag does not change the lookup
     */
    public CachedEntry get(String className, String tenant, PRThread thread, boolean useDataInstances)
    {
        String key = (tenant == null ? "" : tenant) + "|" + className;
        CachedEntry entry = entries.get(key);
        if (entry != null)
        {
            return entry;
        }
        StringMap keys = new HashStringMap();
        keys.putString("pxObjClass", CUSTOM_PROPERTIES_CLASS);
        keys.putString("pyClassName", className);
        ClipboardPage page;
        try
        {
            page = thread.getDatabase().open(keys, false);
        }
        catch (DatabaseException e)
        {
            throw new IllegalStateException("Cannot open the search settings of class " + className, e);
        }
        entry = new CachedEntry(page);
        if (page != null)
        {
            entries.put(key, entry);
        }
        return entry;
    }

    public boolean doesDCPSExistOnClass(String className, String tenant, PRThread thread, boolean useDataInstances)
    {
        return get(className, tenant, thread, useDataInstances).getModelPage() != null;
    }
}
