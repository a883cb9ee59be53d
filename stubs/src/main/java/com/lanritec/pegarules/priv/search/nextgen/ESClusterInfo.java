// Stand-in for the engine's description of the search cluster's state and its shards.
package com.lanritec.pegarules.priv.search.nextgen;

public class ESClusterInfo {
    private final String clusterInfo;
    private final String shardsInfo;

    public ESClusterInfo(String aClusterInfo, String aShardsInfo) {
        clusterInfo = aClusterInfo;
        shardsInfo = aShardsInfo;
    }

    public String getClusterInfo() {
        return clusterInfo;
    }

    public String getShardsInfo() {
        return shardsInfo;
    }
}
