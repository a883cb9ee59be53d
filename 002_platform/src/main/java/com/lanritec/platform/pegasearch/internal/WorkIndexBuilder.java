package com.lanritec.platform.pegasearch.internal;

/**
 * Builds the request that creates the work index: its shards and the mapping of the fields every work document has.
 */
public final class WorkIndexBuilder extends IndexBuilder
{
    private static final WorkIndexBuilder INSTANCE = new WorkIndexBuilder();

    private WorkIndexBuilder()
    {
        super(5, "pyID", "keyword", "pyLabel", "text", "pyClassGroup", "keyword");
    }

    public static WorkIndexBuilder getInstance()
    {
        return INSTANCE;
    }
}
