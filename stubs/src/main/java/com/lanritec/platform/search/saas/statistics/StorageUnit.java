// Stand-in for the search service's units of storage statistics.
package com.lanritec.platform.search.saas.statistics;

public enum StorageUnit {
    B(1), KB(1024), MB(1024 * 1024), GB(1024L * 1024 * 1024);

    private final long bytes;

    StorageUnit(long aBytes) {
        bytes = aBytes;
    }

    /** The bytes in this unit. */
    public double of(long aBytes) {
        return (double) aBytes / bytes;
    }
}
