package com.lanritec.platform.executor.util.map.updater.extractor;

import com.lanritec.pegarules.priv.LogHelper;

import java.util.Map;
import java.util.function.Function;

/**
 * Reads the node id from an entry's key: the part at the index of the key split at the delimiter.
 */
public class NodeIdFromEntryExtractor<K, V> implements Function<Map.Entry<K, V>, String> {
    private final LogHelper logger;
    private final String delimiter;
    private final int index;

    public NodeIdFromEntryExtractor(LogHelper aLogger, String aDelimiter, int aIndex) {
        logger = aLogger;
        delimiter = aDelimiter;
        index = aIndex;
    }

    @Override
    public String apply(Map.Entry<K, V> aEntry) {
        String[] parts = String.valueOf(aEntry.getKey()).split(delimiter);
        if (parts.length <= index) {
            logger.warn("Key %s holds no node id", aEntry.getKey());
            return null;
        }
        return parts[index];
    }
}
