// Stand-in for the engine's storage used by one class in the search service: its document count and size.
package com.lanritec.pegarules.priv.biindexing;

import com.lanritec.platform.search.saas.statistics.StorageUnit;

public final class StorageUsage {
    private final String originalName;
    private final long documentCount;
    private final double size;
    private final StorageUnit unit;

    public StorageUsage(String aOriginalName, long aDocumentCount, double aSize, StorageUnit aUnit) {
        originalName = aOriginalName;
        documentCount = aDocumentCount;
        size = aSize;
        unit = aUnit;
    }

    /** The class (the entity name) the documents are of. */
    public String getOriginalName() {
        return originalName;
    }

    public long getDocumentCount() {
        return documentCount;
    }

    /** The size of the documents in the unit. */
    public double getSize() {
        return size;
    }

    public StorageUnit getUnit() {
        return unit;
    }

    @Override
    public String toString() {
        return originalName + ": " + documentCount + " documents, " + size + " " + unit;
    }
}
