// Stand-in for the engine's description of the full-text index of a class: its kind, its name and
// whether the class has a dedicated index.
package com.lanritec.pegarules.priv.search.nextgen;

public class IndexDetails {
    private final IndexType indexType;
    private final String indexName;
    private final boolean dedicatedIndex;

    public IndexDetails(IndexType aIndexType, String aIndexName, boolean aDedicatedIndex) {
        indexType = aIndexType;
        indexName = aIndexName;
        dedicatedIndex = aDedicatedIndex;
    }

    /**
     * The details of a shared (not dedicated) index; with no type, the type that a known index name
     * (rule, data, work, help) names, else custom.
     */
    public IndexDetails(IndexType aIndexType, String aIndexName) {
        this(aIndexType != null ? aIndexType : IndexType.enumOf(aIndexName) != null ? IndexType.enumOf(aIndexName) : IndexType.CUSTOM, aIndexName, false);
    }

    public IndexType getIndexType() {
        return indexType;
    }

    public String getIndexName() {
        return indexName;
    }

    public boolean isDedicatedIndex() {
        return dedicatedIndex;
    }
}
