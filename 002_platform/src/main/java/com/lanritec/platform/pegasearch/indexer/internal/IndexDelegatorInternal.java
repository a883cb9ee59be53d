/*
 * Declares the node's indexing operations, each taking the IndexDetails of the index it acts on.
 * They cover building and syncing, starting, stopping and cancelling, and updating documents from
 * a set of entries or from one page. They also cover reading the index status, producing index
 * content for a page and validating the cluster state.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.priv.search.nextgen.IndexDetails;
import com.lanritec.pegarules.priv.search.nextgen.IndexMode;
import com.lanritec.pegarules.priv.search.nextgen.IndexStatus;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegasearch.indexer.IndexEntry;
import com.lanritec.platform.search.indexer.IndexContent;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The node's entry to its indexers: each call goes to the indexer of the index it names.
 */
public interface IndexDelegatorInternal
{
    void buildIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes);

    IndexStatus getIndexStatus(IndexDetails indexDetails);

    void start(IndexDetails indexDetails);

    void stop(IndexDetails indexDetails);

    /**
     * Entries come as a set, so equal IndexEntry values (same key, tenants, class and delete flag)
     * are passed only once.
     */
    void updateIndex(IndexDetails indexDetails, Set<IndexEntry> entries);

    void updateIndex(IndexDetails indexDetails, ClipboardPage pageToIndex, boolean isDelete);

    void cancel(IndexDetails indexDetails, boolean triggerRemoteCancelJob, boolean isSync);

    void syncIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes);

    void syncIndex(IndexDetails indexDetails, IndexMode mode, List<String> classes);

    List<IndexContent> getIndexContent(IndexDetails indexDetails, ClipboardPage aPageToIndex, boolean aIsDelete, boolean aIsUpdate,
            Map<String, Object> indexMetaDataMap);

    void validateClusterState(boolean queryLocalNode, IndexDetails indexDetails);
}
