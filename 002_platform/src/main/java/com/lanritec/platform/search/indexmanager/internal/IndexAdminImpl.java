package com.lanritec.platform.search.indexmanager.internal;

import com.lanritec.pegarules.priv.search.nextgen.IndexRequestContent;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.stubs.search.SearchIndexes;
import com.lanritec.stubs.search.SearchServer;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * Administers the indexes of the search server that runs in the node (SearchIndexes over Lucene, the
 * cluster's state in SearchServer). Each document put is committed at once, so a refresh has nothing left to
 * make visible; the indexes' settings (refresh interval, replicas) are kept here by index name.
 */
@Singleton
public class IndexAdminImpl implements IndexAdmin
{
    private static final String DEFAULT_REFRESH_INTERVAL = "1s";

    private final Map<String, String> refreshIntervals = new ConcurrentHashMap<>();
    private final Map<String, Integer> replicas = new ConcurrentHashMap<>();

    private static String key(String aIndexName)
    {
        return aIndexName.toLowerCase(Locale.ROOT);
    }

    @Override
    public int getNumOfNodesInCluster()
    {
        return SearchServer.get().getNodeIds().size();
    }

    @Override
    public void createIndex(String aIndexName, IndexRequestContent aContent)
    {
        SearchIndexes indexes = SearchIndexes.get();
        if (!indexes.exists(aIndexName))
        {
            indexes.create(aIndexName);
            replicas.put(key(aIndexName), aContent == null ? 0 : aContent.getNumberOfReplicas());
        }
    }

    @Override
    public void deleteIndex(String aIndexName)
    {
        SearchIndexes.get().drop(aIndexName);
        refreshIntervals.remove(key(aIndexName));
        replicas.remove(key(aIndexName));
    }

    @Override
    public boolean indexExists(String aIndexName)
    {
        return SearchIndexes.get().exists(aIndexName);
    }

    @Override
    public void refreshIndex(String aIndexName)
    {
        // Each put is committed by the index itself: what was indexed is already visible.
    }

    @Override
    public void optimizeIndex(String aIndexName)
    {
        // Lucene merges the index's segments itself as documents are committed.
    }

    @Override
    public String getRefreshInterval(String aIndexName)
    {
        return refreshIntervals.getOrDefault(key(aIndexName), DEFAULT_REFRESH_INTERVAL);
    }

    @Override
    public void updateRefreshInterval(String aInterval, String aIndexName)
    {
        refreshIntervals.put(key(aIndexName), aInterval);
    }

    @Override
    public String[] getIndicesInfo()
    {
        return SearchIndexes.get().names().toArray(new String[0]);
    }

    @Override
    public int getReplicaCount(String aIndexName)
    {
        return replicas.getOrDefault(key(aIndexName), SearchServer.get().getReplicas());
    }

    @Override
    public void updateReplicaCount(int aCount, String aIndexName)
    {
        replicas.put(key(aIndexName), aCount);
    }
}
