package com.lanritec.platform.pegasearch.indexadmin.internal;

import com.lanritec.pegarules.priv.search.nextgen.ConflictingPropertyType;
import com.lanritec.pegarules.priv.search.nextgen.datatypes.Field;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataModelCacheImpl;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.IndexAdminHelper;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Reads the classes' search settings and classifies their properties for the search mappings.
 */
public final class IndexAdminUtils
{
    private IndexAdminUtils()
    {
    }

    /**
     * Page, PageList and PageGroup (in any case) hold embedded pages; every other mode a scalar value.
     */
    public static ConflictingPropertyType getConflictingPropertyType(String propertyMode)
    {
        switch (propertyMode == null ? "" : propertyMode.toUpperCase(Locale.ROOT))
        {
            case "PAGE":
            case "PAGELIST":
            case "PAGEGROUP":
                return ConflictingPropertyType.EMBEDDED;
            default:
                return ConflictingPropertyType.SCALAR;
        }
    }

    /**
     * The search field type of a property type: whole numbers long, decimals double, dates and times
     * date, true/false boolean, every other type (text, identifiers, blank) string.
     */
    public static Field.Type getMatchingESFieldType(String propertyType)
    {
        switch (propertyType == null ? "" : propertyType.toUpperCase(Locale.ROOT))
        {
            case "INTEGER":
                return Field.Type.LONG;
            case "DECIMAL":
            case "DOUBLE":
                return Field.Type.DOUBLE;
            case "DATE":
            case "DATETIME":
            case "TIMEOFDAY":
                return Field.Type.DATE;
            case "TRUEFALSE":
                return Field.Type.BOOLEAN;
            default:
                return Field.Type.STRING;
        }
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

    /** The class's descendants (the class itself too when asked), by name. */
    public static Set<String> getAllDescendantsForParentClass(PRThread thread, String parentClassName, boolean includeParentClass)
    {
        return IndexAdminHelper.getAllDescendantsForParentClass(thread, parentClassName, includeParentClass);
    }

    /**
     * The classes of the set whose search settings name a dedicated index other than the given one (their
     * instances go to that index instead).
     */
    public static Set<String> filterClassesWithDedicatedIndexes(PRThread thread, String className, String indexName, String tenantId,
            Set<String> allInputClassSet, FTSDataModelCacheImpl dataCache, FTSSettings ftsSettings)
    {
        Set<String> classes = new LinkedHashSet<>();
        for (String dedicated : dataCache.getClassesHavingDedicatedIndex())
        {
            if (!allInputClassSet.contains(dedicated))
            {
                continue;
            }
            ClipboardPage model = dataCache.get(dedicated, tenantId, thread, ftsSettings.useDataInstances()).getModelPage();
            if (model != null && !indexName.equalsIgnoreCase(model.getString("pyIndexName")))
            {
                classes.add(dedicated);
            }
        }
        return classes;
    }
}
