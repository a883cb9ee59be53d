/*
 * Runs on the asked node with the request sent to it. It reports the outcome as text instead of
 * throwing, so a failure in the DAO still reaches the caller as a response.
 */
package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.session.Job;
import com.lanritec.platform.pegasearch.internal.dao.LogClusterTableDAO;

import javax.inject.Inject;

/**
 * Runs on the asked node: its open re-index (or sync) entries of the index are marked for cancelling.
 * A custom index is named by its base class.
 */
public class NodeCancelReindexingJob implements Job<NodeCancelReindexingRequest, NodeCancelReindexingResponse>
{
    private final PRDataProviderForModules dataProvider;

    @Inject
    public NodeCancelReindexingJob(PRDataProviderForModules dataProvider)
    {
        this.dataProvider = dataProvider;
    }

    @Override
    public NodeCancelReindexingResponse run(NodeCancelReindexingRequest request)
    {
        // A custom index is named by the request's base class name as given; any other type uses
        // its asLowerString name. This line runs before the try, so a null index type throws
        // instead of becoming a response.
        String indexName = request.getIndexType() == IndexType.CUSTOM ? request.getBaseClassName() : request.getIndexType().asLowerString();
        try
        {
            // The DAO receives the current thread's context, the data provider and the sync flag
            // from the request.
            LogClusterTableDAO.get().resolveIndexEntryAsCancelledInProgressForType(ThreadContainer.get(), indexName, dataProvider, request.isSync());
            return new NodeCancelReindexingResponse("Success");
        }
        catch (RuntimeException e)
        {
            // Any runtime failure becomes the response's message. String.valueOf turns a null
            // message into the text "null", so the message is never null.
            return new NodeCancelReindexingResponse(String.valueOf(e.getMessage()));
        }
    }
}
