package com.lanritec.platform.datagrid.map;

import java.util.Map;
import java.util.Set;

/**
 * A map shared by the nodes of the cluster.
 */
public interface DistributedMap<K, V> {
    V put(K aKey, V aValue);

    V get(K aKey);

    V remove(K aKey);

    Set<K> keySet();

    Set<Map.Entry<K, V>> entrySet();

    boolean containsKey(K aKey);

    /** Takes the cluster-wide lock of the key if no one else holds it; false at once otherwise. */
    boolean tryLock(K aKey);

    void unlock(K aKey);
}
