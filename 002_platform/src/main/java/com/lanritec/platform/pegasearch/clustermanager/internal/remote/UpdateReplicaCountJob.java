/*
 * Ignores the content of the request and recomputes the replica count from the active index nodes
 * that the DAO lists for the current thread.
 */
package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.session.Job;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.dao.FTSNodesDAO;
import com.lanritec.platform.search.searchmanager.SearchManager;

import javax.inject.Inject;

/**
 * Runs on the asked node: the indexes get one replica less than the active index nodes, at most the
 * settings' maximum.
 */
public class UpdateReplicaCountJob implements Job<FTSRemoteRequest, UpdateReplicaCountResponse>
{
    private final SearchManager searchManager;
    private final FTSSettings ftsSettings;

    @Inject
    public UpdateReplicaCountJob(SearchManager searchManager, FTSSettings ftsSettings)
    {
        this.searchManager = searchManager;
        this.ftsSettings = ftsSettings;
    }

    @Override
    public UpdateReplicaCountResponse run(FTSRemoteRequest request)
    {
        int nodes = FTSNodesDAO.get().getActiveIndexNodes(ThreadContainer.get()).size();
        // Clamped to the range [0, max]. With 4 active nodes and a maximum of 2, min(2, 3) gives
        // 2. With no active node, 0 − 1 = −1 is raised to 0.
        searchManager.updateNumberOfReplicas(Math.max(0, Math.min(ftsSettings.getMaxReplicaCount(), nodes - 1)));
        // Success is reported whenever no exception escapes; a failure in the DAO or the search
        // manager propagates to the caller.
        return new UpdateReplicaCountResponse("Success");
    }
}
