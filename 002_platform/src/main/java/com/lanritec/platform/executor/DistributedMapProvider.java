package com.lanritec.platform.executor;

import com.lanritec.platform.datagrid.map.DistributedMap;

/**
 * Hands out the distributed map of one purpose of the executor.
 */
public interface DistributedMapProvider<V> {
    DistributedMap<String, V> get();
}
