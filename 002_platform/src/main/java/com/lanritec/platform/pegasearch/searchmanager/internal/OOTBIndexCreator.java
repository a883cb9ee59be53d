/*
 * Creates the rule, data and work indexes through IndexAdmin, each from the request content its
 * builder makes, and leaves any index that already exists untouched. A new index gets its replica
 * count from IndexUtils and, for data and work only, its shard count from FTSSettings.
 * createIndexes then asks IndexAdmin again whether all three exist and returns that answer. Calls
 * are one after another, with no locking of their own.
 */
package com.lanritec.platform.pegasearch.searchmanager.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.search.nextgen.IndexRequestContent;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.platform.pegasearch.clustermanager.internal.SearchClusterAdminInternal;
import com.lanritec.platform.pegasearch.indexer.internal.IndexUtils;
import com.lanritec.platform.pegasearch.internal.DataIndexBuilder;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.RuleIndexBuilder;
import com.lanritec.platform.pegasearch.internal.WorkIndexBuilder;
import com.lanritec.platform.search.indexmanager.IndexAdmin;

import javax.inject.Inject;

/**
 * Creates the shipped (OOTB) indexes, rule, data and work, that do not exist yet.
 */
public class OOTBIndexCreator
{
    private static final LogHelper oLog = new LogHelper("PegaSearch.SearchManager.OOTBIndexCreator");

    private final IndexAdmin indexAdmin;
    private final FTSSettings ftsSettings;
    private final SearchClusterAdminInternal searchClusterAdmin;

    @Inject
    public OOTBIndexCreator(IndexAdmin indexAdmin, FTSSettings ftsSettings, SearchClusterAdminInternal searchClusterAdmin)
    {
        this.indexAdmin = indexAdmin;
        this.ftsSettings = ftsSettings;
        this.searchClusterAdmin = searchClusterAdmin;
    }

    /** Whether every OOTB index exists afterwards. */
    public boolean createIndexes(PRThread thread)
    {
        create("rule", RuleIndexBuilder.getInstance().createIndexBuilder(), false);
        create("data", DataIndexBuilder.getInstance().createIndexBuilder(), true);
        create("work", WorkIndexBuilder.getInstance().createIndexBuilder(), true);
        // Existence is checked again on the server rather than taken from create, so an index that
        // was already there counts as present, and one whose creation did not take effect gives
        // false.
        return indexAdmin.indexExists("rule") && indexAdmin.indexExists("data") && indexAdmin.indexExists("work");
    }

    private void create(String indexName, IndexRequestContent content, boolean settingShards)
    {
        // Returns before the content is changed, so an existing index's shards and replicas stay
        // as they are.
        if (indexAdmin.indexExists(indexName))
        {
            return;
        }
        // The rule index keeps whatever shard count its builder set; only data and work use
        // FTSSettings.getNumOfShards.
        if (settingShards)
        {
            content.setNumberOfShards(ftsSettings.getNumOfShards());
        }
        // The replica count is worked out from the settings and the cluster admin for every new
        // index, rule included.
        content.setNumberOfReplicas(IndexUtils.getReplicaCount(ftsSettings, indexAdmin, searchClusterAdmin));
        indexAdmin.createIndex(indexName, content);
        // Logged only after createIndex returns.
        oLog.infoForced("Created index '%s'", indexName);
    }
}
