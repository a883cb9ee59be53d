// Stand-in for the engine's request that creates an index: its shards, replicas and the mapping of
// its fields (field name to type).
package com.lanritec.pegarules.priv.search.nextgen;

import java.util.LinkedHashMap;
import java.util.Map;

public class IndexRequestContent {
    private int numberOfShards = 1;
    private int numberOfReplicas;
    private final Map<String, String> mappings = new LinkedHashMap<>();

    public int getNumberOfShards() {
        return numberOfShards;
    }

    public void setNumberOfShards(int aNumberOfShards) {
        numberOfShards = aNumberOfShards;
    }

    public int getNumberOfReplicas() {
        return numberOfReplicas;
    }

    public void setNumberOfReplicas(int aNumberOfReplicas) {
        numberOfReplicas = aNumberOfReplicas;
    }

    public Map<String, String> getMappings() {
        return mappings;
    }
}
