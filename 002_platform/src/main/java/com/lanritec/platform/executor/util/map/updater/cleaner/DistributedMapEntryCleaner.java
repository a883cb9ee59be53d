package com.lanritec.platform.executor.util.map.updater.cleaner;

import com.lanritec.platform.datagrid.map.DistributedMap;

import java.util.Map;

/**
 * What to do with a selected entry of a distributed map.
 */
public interface DistributedMapEntryCleaner {
    <K, V> void clean(DistributedMap<K, V> aMap, Map.Entry<K, V> aEntry);
}
