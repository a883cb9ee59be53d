package com.lanritec.platform.datagrid.map.internal;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMapController;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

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
        HazelcastInstance instance = clusterProvider.getClusterObject();
        IMap<K, V> map = instance.getMap(aName);
        return new DistributedMap<K, V>() {
            @Override
            public V put(K aKey, V aValue) {
                return aTimeToLiveSeconds > 0 ? map.put(aKey, aValue, aTimeToLiveSeconds, TimeUnit.SECONDS) : map.put(aKey, aValue);
            }

            @Override
            public V get(K aKey) {
                return map.get(aKey);
            }

            @Override
            public V remove(K aKey) {
                return map.remove(aKey);
            }

            @Override
            public Set<K> keySet() {
                return map.keySet();
            }

            @Override
            public Set<Map.Entry<K, V>> entrySet() {
                return map.entrySet();
            }

            @Override
            public String toString() {
                return aName + map.entrySet();
            }
        };
    }
}
