package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.stubs.engine.EngineDatabase;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;

import java.util.ArrayList;
import java.util.List;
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

    /** Whether the cache was filled from the stored search settings. */
    private volatile boolean initialized;

    /**
     * Fills the cache anew with every class's stored search settings (the Data-CustomProperties-Search
     * instances of the current thread's database).
     */
    public void initializeDataModelCache(boolean useDataInstances)
    {
        entries.clear();
        PRThread thread = ThreadContainer.get();
        for (ClipboardPage page : ((EngineDatabase) thread.getDatabase()).list(CUSTOM_PROPERTIES_CLASS))
        {
            String tenant = page.getStringIfPresent("pzTenantId");
            entries.put((tenant == null ? "" : tenant) + "|" + page.getString("pyClassName"), new CachedEntry(page));
        }
        initialized = true;
    }

    /** Forgets the class's settings (of every tenant); unless they were deleted, they are read again. */
    public void removeFromCache(PRThread thread, boolean isDelete, String className)
    {
        entries.keySet().removeIf(key -> key.endsWith("|" + className));
        if (!isDelete)
        {
            get(className, null, thread, true);
        }
    }

    /** Whether the class's settings are still to be loaded: the cache was not filled yet. */
    public boolean shouldDataModelBeLoaded(String className, String tenantId, PRThread thread, boolean useDataInstances)
    {
        return !initialized;
    }

    /** The classes whose settings name a dedicated index (pyIndexName). */
    public List<String> getClassesHavingDedicatedIndex()
    {
        List<String> classes = new ArrayList<>();
        for (CachedEntry entry : entries.values())
        {
            ClipboardPage page = entry.getModelPage();
            if (page != null && !StringUtils.isBlank(page.getString("pyIndexName")) && !classes.contains(page.getString("pyClassName")))
            {
                classes.add(page.getString("pyClassName"));
            }
        }
        return classes;
    }
}
