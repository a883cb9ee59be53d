/*
 * Declares the search service's indexing commands: batch indexing and purging of given classes,
 * cancelling batch indexing for all or given classes, and pausing and restarting incremental
 * indexing. A temp-prefixed call registers an indexable class with its properties.
 */
package com.lanritec.pegarules.priv.biindexing;

import com.google.common.collect.BiMap;

import java.util.List;

/**
 * The rule-level commands of the search service's indexing.
 */
public interface IndexingCommandAPI {

    void startBatchIndexing(List<String> classNames);

    void purgeIndexedData(List<String> classNames);

    void cancelBatchIndexing();

    void cancelBatchIndexing(List<String> classNames);

    void pauseIncrementalIndexing();

    void startIncrementalIndexing();

    void tempAddIndexableEntity(String className, BiMap<String, String> properties);
}
