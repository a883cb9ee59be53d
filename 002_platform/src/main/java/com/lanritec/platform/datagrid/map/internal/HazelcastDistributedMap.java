package com.lanritec.platform.datagrid.map.internal;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.datagrid.map.DistributedMap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A distributed map over the Hazelcast map of its name in the cluster's instance (looked up at
 * each call, so the map can be made before the cluster starts). With a time to live, each entry put
 * lives that many seconds.
 */
public class HazelcastDistributedMap<K, V> implements DistributedMap<K, V> {
    private final ClusterProvider mClusterProvider;
    private final String mName;
    private final int mTimeToLiveSeconds;

    public HazelcastDistributedMap(ClusterProvider aClusterProvider, String aName, int aTimeToLiveSeconds) {
        mClusterProvider = aClusterProvider;
        mName = aName;
        mTimeToLiveSeconds = aTimeToLiveSeconds;
    }

    private IMap<K, V> map() {
        return ((HazelcastInstance) mClusterProvider.getClusterObject()).getMap(mName);
    }

    @Override
    public V put(K aKey, V aValue) {
        return mTimeToLiveSeconds > 0 ? map().put(aKey, aValue, mTimeToLiveSeconds, TimeUnit.SECONDS) : map().put(aKey, aValue);
    }

    @Override
    public String toString() {
        return mName + map().entrySet();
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
