/*
 * Gives each caller a new map wrapper over the Hazelcast map of that name. No Hazelcast call
 * happens here, so this works before the cluster has started.
 */
package com.lanritec.platform.datagrid.map.internal;

import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMapController;

import javax.inject.Inject;

/**
 * Distributed maps over the Hazelcast maps of the cluster member.
 */
public class HazelcastDistributedMapController implements DistributedMapController {
    private final ClusterProvider clusterProvider;

    @Inject
    public HazelcastDistributedMapController(ClusterProvider aClusterProvider) {
        clusterProvider = aClusterProvider;
    }

    @Override
    public <K, V> DistributedMap<K, V> getOrCreateDistributedMap(String aName, Class<V> aValueClass, int aTimeToLiveSeconds) {
        // Two calls with the same name wrap the same Hazelcast map, and each wrapper uses its own
        // time to live for its puts.
        return new HazelcastDistributedMap<>(clusterProvider, aName, aTimeToLiveSeconds);
    }
}
