/*
 * Marks an index as current by writing a dummy document to it. Lists the search server's indexes,
 * split into the four shipped names and everything else. Creates dedicated indexes from the class
 * search settings held in the data-model cache. createDedicatedIndexes goes through every class
 * the cache reports as having a dedicated index and creates each one only where it is missing.
 */
package com.lanritec.platform.pegasearch.indexadmin.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.search.nextgen.IndexRequestContent;
import com.lanritec.pegarules.priv.search.nextgen.IndexStatus;
import com.lanritec.pegarules.priv.search.nextgen.IndexesInfo;
import com.lanritec.pegarules.priv.search.nextgen.SearchIndexStatus;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataModelCacheImpl;
import com.lanritec.platform.pegasearch.indexer.internal.IndexUtils;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.stubs.search.SearchIndexes;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.json.simple.JSONObject;

/**
 * Administers the OOTB indexes (work, rule, data, help) and the dedicated ones (named by a class's search
 * settings, Data-CustomProperties-Search pyIndexName) through the index administration of the search server.
 */
public class PegaIndexAdminImpl implements PegaIndexAdminInternal
{
    private static final LogHelper oLog = new LogHelper(PegaIndexAdminImpl.class);

    /** The instance name of the dummy document that marks an index as current. */
    static final String DUMMY_DOCUMENT = "dummyindexasqwertyuiopasdf";

    /**
     * Matched case-sensitively against the names the index admin returns; any other name counts as
     * dedicated.
     */
    private static final List<String> OOTB_INDICES = Arrays.asList("work", "rule", "data", "help");

    private final IndexAdmin indexAdmin;
    private final FTSDataModelCacheImpl dataCache;
    private final FTSSettings ftsSettings;

    @Inject
    public PegaIndexAdminImpl(IndexAdmin indexAdmin, FTSDataModelCacheImpl dataCache, FTSSettings ftsSettings)
    {
        this.indexAdmin = indexAdmin;
        this.dataCache = dataCache;
        this.ftsSettings = ftsSettings;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void markAsCurrent(String indexName)
    {
        JSONObject json = new JSONObject();
        // Only the instance name is set on the document, and its id is computed from the same
        // fixed name on every call.
        json.put("_instancename", DUMMY_DOCUMENT);
        // The index name is lower-cased before the write, so "Work" and "work" address the same
        // index. A null name throws here.
        SearchIndexes.get().put(indexName.toLowerCase(), IndexUtils.getDocId(DUMMY_DOCUMENT, null, false), json.toJSONString());
    }

    @Override
    public IndexesInfo getIndicesInfo()
    {
        IndexesInfo info = new IndexesInfo();
        for (String index : indexAdmin.getIndicesInfo())
        {
            // Every listed index gets GREEN; no health is read from the server here.
            SearchIndexStatus status = new SearchIndexStatus(IndexStatus.State.GREEN);
            if (OOTB_INDICES.contains(index))
            {
                info.getOotbIndices().put(index, status);
            }
            else
            {
                info.getDedicatedIndices().put(index, status);
            }
        }
        return info;
    }

    @Override
    public void createDedicatedIndex(String className, boolean recreate, boolean onlyIfMissing)
    {
        // Reads the settings for the current tenant (null), with the current thread's context and
        // the data-instance switch from the settings.
        ClipboardPage model = dataCache.get(className, null, ThreadContainer.get(), ftsSettings.useDataInstances()).getModelPage();
        String indexName = model == null ? null : model.getString("pyIndexName");
        // A class with no settings page, or a missing or blank pyIndexName, only logs a warning;
        // nothing is created or deleted.
        if (indexName == null || indexName.isBlank())
        {
            oLog.warn("Class '%s' has no dedicated index", className);
            return;
        }
        boolean exists = indexAdmin.indexExists(indexName);
        // If the index exists and onlyIfMissing is set without recreate, the method returns
        // untouched. If it exists and recreate is set, it is deleted and then created. If it is
        // missing, it is created. If it exists and neither flag is set, the method falls through
        // to createIndex.
        if (exists && onlyIfMissing && !recreate)
        {
            return;
        }
        if (exists && recreate)
        {
            indexAdmin.deleteIndex(indexName);
        }
        IndexRequestContent content = new IndexRequestContent();
        // Only the shard count from the settings is set on the new index.
        content.setNumberOfShards(ftsSettings.getNumOfShards());
        indexAdmin.createIndex(indexName, content);
    }

    @Override
    public void createDedicatedIndexes()
    {
        for (String className : dataCache.getClassesHavingDedicatedIndex())
        {
            // With recreate false and onlyIfMissing true, existing indexes are left as they are
            // and only missing ones are created.
            createDedicatedIndex(className, false, true);
        }
    }
}
