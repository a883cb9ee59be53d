/*
 * Walks the map's entries and tests each against the filter. It hands each match, together with
 * the map, to the cleaner and logs it at trace level.
 */
package com.lanritec.platform.executor.util.map.updater;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.executor.util.map.updater.cleaner.DistributedMapEntryCleaner;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Cleans the entries of a distributed map that the filter selects.
 */
public class DistributedMapUpdater<K, V> implements Consumer<DistributedMap<K, V>> {
    private final Predicate<Map.Entry<K, V>> filter;
    private final DistributedMapEntryCleaner cleaner;
    private final LogHelper logger;

    public DistributedMapUpdater(Predicate<Map.Entry<K, V>> aFilter, DistributedMapEntryCleaner aCleaner, LogHelper aLogger) {
        filter = aFilter;
        cleaner = aCleaner;
        logger = aLogger;
    }

    @Override
    public void accept(DistributedMap<K, V> aMap) {
        for (Map.Entry<K, V> entry : aMap.entrySet()) {
            // Entries the filter rejects stay untouched. An exception from the filter or the
            // cleaner ends the walk.
            if (filter.test(entry)) {
                logger.trace("Cleaning entry %s", entry.getKey());
                cleaner.clean(aMap, entry);
            }
        }
    }
}
