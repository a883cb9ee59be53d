/*
 * Runs as a Callable after the search node starts, working through the rule, data and work indexes
 * in that order. For each one that needs it, the task asks the PegaIndexManager's indexer to
 * rebuild it. FTSSettings decides whether an index type is enabled, and PegaSearcher.dummySearch
 * on the index's lower-case name decides whether an existing index counts as complete. A failure
 * on one index is logged and does not stop the others. The result tells whether every attempted
 * rebuild returned without a runtime exception.
 */
package com.lanritec.platform.pegasearch.searchmanager.internal;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.search.nextgen.IndexDetails;
import com.lanritec.pegarules.priv.search.nextgen.IndexHelperAPI;
import com.lanritec.pegarules.priv.search.nextgen.IndexMode;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.platform.pegasearch.clustermanager.internal.SearchClusterAdminInternal;
import com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;
import com.lanritec.platform.pegasearch.indexer.internal.IndexMetadataCache;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;

import java.util.concurrent.Callable;

/**
 * Re-indexes, after the search node started, each enabled OOTB index (rule, data, work) that is not current:
 * after the first start of an install every one, otherwise those without their dummy document.
 */
public class BuildIndicesTask implements Callable<Boolean>
{
    private static final LogHelper oLog = new LogHelper("PegaSearch.SearchManager.BuildIndicesTask");

    private final PegaIndexManager pegaIndexManager;
    private final PegaSearcher searcher;
    private final FTSSettings ftsSettings;
    /**
     * When true, the dummy-document check is bypassed and every enabled index is rebuilt.
     */
    private final boolean isFirstRunAfterInstall;

    public BuildIndicesTask(PRSessionProviderForModules sessionProvider, PRDataProviderForModules dataProvider,
            SearchClusterAdminInternal searchClusterAdmin, PegaIndexManager pegaIndexManager, PegaSearcher searcher, FTSSettings ftsSettings,
            IndexHelperAPI indexHelper, IndexMetadataCache indexMetadataCache, boolean isFirstRunAfterInstall, PegaIndexAdmin pegaIndexAdmin)
    {
        this.pegaIndexManager = pegaIndexManager;
        this.searcher = searcher;
        this.ftsSettings = ftsSettings;
        this.isFirstRunAfterInstall = isFirstRunAfterInstall;
    }

    /** Whether every index that needed it was rebuilt. */
    @Override
    public Boolean call()
    {
        boolean rebuilt = true;
        for (IndexType type : new IndexType[] { IndexType.RULE, IndexType.DATA, IndexType.WORK })
        {
            String indexName = type.asLowerString();
            // A disabled type is always skipped. On the first run after install, the && stops
            // before dummySearch is called. On later runs, an index is skipped when dummySearch
            // returns true: for example, a not-first run in which work's dummy search returns true
            // rebuilds only rule and data.
            if (!ftsSettings.isIndexingEnabled(type) || !isFirstRunAfterInstall && searcher.dummySearch(indexName))
            {
                continue;
            }
            try
            {
                oLog.infoForced("Re-indexing index '%s'", indexName);
                // The index is named after its type's asLowerString and is rebuilt in
                // IndexMode.ALL.
                pegaIndexManager.getIndexer().buildIndex(new IndexDetails(type, indexName, false), false, IndexMode.ALL, null);
            }
            catch (RuntimeException e)
            {
                oLog.error(e, "Re-indexing index '%s' failed", indexName);
                // The result is marked false but the loop goes on, so a failed data rebuild still
                // lets work be rebuilt.
                rebuilt = false;
            }
        }
        // Also true when no index needed a rebuild.
        return rebuilt;
    }
}
