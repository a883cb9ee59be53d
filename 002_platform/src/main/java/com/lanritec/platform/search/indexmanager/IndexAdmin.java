package com.lanritec.platform.search.indexmanager;

/**
 * Administration of the search server's indexes.
 */
public interface IndexAdmin
{
    int getNumOfNodesInCluster();
}
