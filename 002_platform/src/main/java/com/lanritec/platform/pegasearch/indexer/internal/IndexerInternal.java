/*
 * Declares what one index type's indexer offers: buildIndex and syncIndex overloads that narrow a
 * request by mode and class list, underscore-prefixed entry points that take a request from a
 * parameter page, cancellation, waiting, status queries, incremental updates and start and stop.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.priv.search.nextgen.IndexDetails;
import com.lanritec.pegarules.priv.search.nextgen.IndexMode;
import com.lanritec.pegarules.priv.search.nextgen.IndexStatus;
import com.lanritec.pegarules.priv.search.nextgen.RequestStatus;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.platform.pegasearch.indexer.IndexEntry;
import com.lanritec.platform.search.indexer.IndexContent;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The indexer of one index type: batch (re-)indexing of its index, incremental updates of single instances,
 * and its life cycle.
 */
public interface IndexerInternal
{
    /**
     * The shorter overloads omit mode, classes and the full-text flag; the values used in their
     * place are up to the implementation.
     */
    void buildIndex(IndexDetails indexDetails, boolean async);

    void buildIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes);

    void buildIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes, boolean fullTextIndexing);

    /** Runs a batch request (the batch activity of an asynchronous request, or a legacy worker). */
    void _buildIndex(ParameterPage paramPage);

    /**
     * Takes its request from a parameter page, like _buildIndex.
     */
    void _syncIndex(ParameterPage paramPage);

    void syncIndex(IndexDetails indexDetails, boolean async);

    void syncIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes);

    void syncIndex(IndexDetails indexDetails, IndexMode mode, List<String> classes);

    void cancel(IndexDetails indexDetails, boolean isSync);

    /**
     * IndexExecutorClusterHelper.checkRemoteNodeAndCancel is the helper that asks the other nodes
     * running the index's job to cancel it.
     */
    void cancel(IndexDetails indexDetails, boolean triggerRemoteCancelJob, boolean isSync);

    void waitTillCompletion() throws InterruptedException;

    void waitTillCompletion(boolean allowWaitTimeOut) throws InterruptedException;

    RequestStatus getRequestStatus();

    /**
     * Sync requests report their status apart from build requests.
     */
    RequestStatus getSyncRequestStatus();

    IndexStatus getIndexStatus(IndexDetails indexDetails);

    void updateIndex(IndexDetails indexDetails, ClipboardPage pageToIndex);

    void updateIndex(IndexDetails indexDetails, ClipboardPage pageToIndex, boolean isDelete);

    /**
     * IndexProvider's incremental queue activity calls this form with a one-entry set for each
     * message.
     */
    void updateIndex(IndexDetails indexDetails, Set<IndexEntry> entries);

    List<IndexContent> getIndexContent(IndexDetails indexDetails, ClipboardPage aPageToIndex, boolean aIsDelete, boolean aIsUpdate,
            Map<String, Object> indexMetaDataMap);

    /**
     * Unlike IndexStateValidator.validateClusterState, this takes IndexDetails and no stopped
     * flag.
     */
    void validateClusterState(boolean queryLocalNode, IndexDetails indexDetails);

    void start();

    void stop();
}
