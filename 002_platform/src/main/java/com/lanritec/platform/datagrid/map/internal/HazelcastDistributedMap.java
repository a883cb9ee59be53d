package com.lanritec.platform.datagrid.map.internal;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.datagrid.map.DistributedMap;

import java.util.Map;
import java.util.Set;

/**
 * A distributed map over the Hazelcast map of its name in the cluster's instance (looked up at
 * each call, so the map can be made before the cluster starts).
 */
public class HazelcastDistributedMap<K, V> implements DistributedMap<K, V> {
    private final ClusterProvider mClusterProvider;
    private final String mName;

    public HazelcastDistributedMap(ClusterProvider aClusterProvider, String aName) {
        mClusterProvider = aClusterProvider;
        mName = aName;
    }

    private IMap<K, V> map() {
        return ((HazelcastInstance) mClusterProvider.getClusterObject()).getMap(mName);
    }

    @Override
    public V put(K aKey, V aValue) {
        return map().put(aKey, aValue);
    }

    @Override
    public V get(K aKey) {
        return map().get(aKey);
    }

    @Override
    public V remove(K aKey) {
        return map().remove(aKey);
    }

    @Override
    public Set<K> keySet() {
        return map().keySet();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return map().entrySet();
    }

    @Override
    public boolean containsKey(K aKey) {
        return map().containsKey(aKey);
    }

    @Override
    public boolean tryLock(K aKey) {
        return map().tryLock(aKey);
    }

    @Override
    public void unlock(K aKey) {
        map().unlock(aKey);
    }
}
