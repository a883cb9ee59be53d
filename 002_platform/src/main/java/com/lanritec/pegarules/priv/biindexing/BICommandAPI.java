/*
 * Declares the BI indexing commands for an application. Batch indexing can be started or cancelled
 * for one named entity or for the whole application. Two temp-prefixed calls register an indexable
 * entity or application directly.
 */
package com.lanritec.pegarules.priv.biindexing;

import com.google.common.collect.BiMap;

/**
 * The rule-level commands of the BI indexing of an application.
 */
public interface BICommandAPI {

    void startEntityBatchIndexing(String appName, String indexableEntity);

    void startAppBatchIndexing(String appName);

    void cancelEntityBatchIndexing(String appName, String indexableEntity);

    void cancelAppBatchIndexing(String appName);

    void tempAddIndexableEntity(String appName, String entityName, String className, BiMap<String, String> properties);

    void tempAddIndexableApp(String groupId, String teamId, String propertyDefJson);
}
