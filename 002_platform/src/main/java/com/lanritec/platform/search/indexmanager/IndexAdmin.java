package com.lanritec.platform.search.indexmanager;

import com.lanritec.pegarules.priv.search.nextgen.IndexRequestContent;

/**
 * Administration of the search server's indexes.
 */
public interface IndexAdmin
{
    int getNumOfNodesInCluster();

    /** Creates the index with the request's shards, replicas and mappings, unless it exists. */
    void createIndex(String aIndexName, IndexRequestContent aContent);

    /** Deletes the index with its documents. */
    void deleteIndex(String aIndexName);

    boolean indexExists(String aIndexName);

    /** Makes what was indexed visible to searches. */
    void refreshIndex(String aIndexName);

    /** Merges the index's segments. */
    void optimizeIndex(String aIndexName);

    /** The index's refresh interval ("-1": refresh disabled). */
    String getRefreshInterval(String aIndexName);

    void updateRefreshInterval(String aInterval, String aIndexName);

    /** The names of the indexes. */
    String[] getIndicesInfo();

    int getReplicaCount(String aIndexName);

    void updateReplicaCount(int aCount, String aIndexName);
}
