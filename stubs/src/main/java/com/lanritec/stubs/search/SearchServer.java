// Stand-in for the search server that the nodes run embedded: one in-process server per JVM. It keeps
// the search cluster's state: the nodes that joined it (with their index directories; their ids as given,
// matched without regard to case), its count of master-eligible nodes with the minimum of masters, and
// the number of replicas of its indexes.
package com.lanritec.stubs.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public final class SearchServer {
    private static final SearchServer INSTANCE = new SearchServer();

    private final Map<String, String> nodes = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    private int masterEligibleNodes;
    private int minimumMasterNodes = -1;
    private volatile int replicas;

    private SearchServer() {
    }

    public static SearchServer get() {
        return INSTANCE;
    }

    /** The node joins the search cluster with its index directory. */
    public void join(String aNodeId, String aIndexDirectory) {
        nodes.put(aNodeId, aIndexDirectory == null ? "" : aIndexDirectory);
    }

    public void leave(String aNodeId) {
        nodes.remove(aNodeId);
    }

    /** Ready when at least one node has joined. */
    public boolean isReady() {
        return !nodes.isEmpty();
    }

    /** The ids (as given) of the nodes in the search cluster. */
    public List<String> getNodeIds() {
        return new ArrayList<>(nodes.keySet());
    }

    /**
     * Changes the count of master-eligible nodes by the difference and sets the minimum of masters;
     * IllegalArgumentException when the minimum is above the new count (or the count below 0).
     */
    public synchronized void updateMasterEligibleNodes(int aDifference, int aMinimumMasterNodes) {
        int count = masterEligibleNodes + aDifference;
        if (count < 0 || aMinimumMasterNodes > count) {
            throw new IllegalArgumentException("minimum_master_nodes [" + aMinimumMasterNodes + "] must not exceed the master-eligible nodes [" + count + "]");
        }
        masterEligibleNodes = count;
        minimumMasterNodes = aMinimumMasterNodes;
    }

    public synchronized int getMasterEligibleNodes() {
        return masterEligibleNodes;
    }

    public synchronized int getMinimumMasterNodes() {
        return minimumMasterNodes;
    }

    public void setReplicas(int aReplicas) {
        replicas = aReplicas;
    }

    public int getReplicas() {
        return replicas;
    }
}
