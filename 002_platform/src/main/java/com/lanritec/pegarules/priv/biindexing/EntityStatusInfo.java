/*
 * Holds an immutable snapshot of one entity's indexing state. The status is meant to be one of the
 * four string constants, though the constructor accepts any string. The nested Progress carries
 * processed and total counts with a start time. The error categories are copied at construction,
 * so later changes to the caller's list do not show through.
 */
package com.lanritec.pegarules.priv.biindexing;

import java.util.List;

/**
 * The indexing status of one entity, from its Log-Indexing-Progress row: its state, how far the
 * batch indexing got and the error categories recorded for it.
 */
public final class EntityStatusInfo {

    public static final String NOT_STARTED = "NotStarted";
    public static final String IN_PROGRESS = "InProgress";
    public static final String COMPLETED = "Completed";
    public static final String CANCELED = "Canceled";

    private final String entityName;
    private final String status;
    private final Progress progress;
    private final List<String> errorCategories;

    public EntityStatusInfo(String aEntityName, String aStatus, Progress aProgress, List<String> aErrorCategories) {
        entityName = aEntityName;
        status = aStatus;
        progress = aProgress;
        // List.copyOf makes an unmodifiable copy and throws NullPointerException for a null list
        // or a null element, so a caller with no errors must pass an empty list.
        errorCategories = List.copyOf(aErrorCategories);
    }

    public String getEntityName() {
        return entityName;
    }

    public String getStatus() {
        return status;
    }

    public Progress getProgress() {
        return progress;
    }

    public List<String> getErrorCategories() {
        return errorCategories;
    }

    @Override
    public String toString() {
        // Prints progress as processed/total, so 40 of 100 prints 40/100; progress must be
        // non-null here or this line throws NullPointerException.
        return "EntityStatusInfo{" + entityName + ", " + status + ", " + progress.getProcessed() + "/" + progress.getTotal() + ", errors=" + errorCategories + '}';
    }

    /**
     * The instances processed of the total, since the start (epoch milliseconds; 0: not started).
     */
    public static final class Progress {
        private final long processed;
        private final long total;
        private final long startTime;

        public Progress(long aProcessed, long aTotal, long aStartTime) {
            processed = aProcessed;
            total = aTotal;
            startTime = aStartTime;
        }

        public long getProcessed() {
            return processed;
        }

        public long getTotal() {
            return total;
        }

        public long getStartTime() {
            return startTime;
        }
    }
}
