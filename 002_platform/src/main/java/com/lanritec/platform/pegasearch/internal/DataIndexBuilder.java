package com.lanritec.platform.pegasearch.internal;

/**
 * Builds the request that creates the data index: its shards and the mapping of the fields every data document has.
 */
public final class DataIndexBuilder extends IndexBuilder
{
    private static final DataIndexBuilder INSTANCE = new DataIndexBuilder();

    private DataIndexBuilder()
    {
        super(5, "pyLabel", "text");
    }

    public static DataIndexBuilder getInstance()
    {
        return INSTANCE;
    }
}
