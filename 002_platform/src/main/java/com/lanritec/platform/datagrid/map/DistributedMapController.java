package com.lanritec.platform.datagrid.map;

/**
 * Hands out the cluster's distributed maps by name.
 */
public interface DistributedMapController {
    /** The map of the name, made when missing; a positive time to live (seconds) expires its entries. */
    <K, V> DistributedMap<K, V> getOrCreateDistributedMap(String aName, Class<V> aValueClass, int aTimeToLiveSeconds);
}
