/*
 * Removes a selected entry by its key and logs the removal at debug level.
 */
package com.lanritec.platform.executor.util.map.updater.cleaner;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.datagrid.map.DistributedMap;

import java.util.Map;

/**
 * Removes the entry from the map.
 */
public class RemoveDistributedMapEntryCleaner implements DistributedMapEntryCleaner {
    private final LogHelper logger;

    public RemoveDistributedMapEntryCleaner(LogHelper aLogger) {
        logger = aLogger;
    }

    @Override
    public <K, V> void clean(DistributedMap<K, V> aMap, Map.Entry<K, V> aEntry) {
        // Removal is by key alone, so the value is not compared with the one the filter saw.
        aMap.remove(aEntry.getKey());
        logger.debug("Removed entry %s", aEntry.getKey());
    }
}
