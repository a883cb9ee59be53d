package com.lanritec.pegarules.priv.biindexing;

/**
 * The status of one entity as a status page shows it: its label, indexing status, storage used and
 * the time its batch indexing still needs.
 */
public interface IndexingStatusInfo {

    String getLabel();

    EntityStatusInfo getStatus();

    StorageUsage getStorageUsage();

    String getRemainingTime();
}
