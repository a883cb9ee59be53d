package com.lanritec.platform.search.indexer;

/**
 * The counts of documents an indexing worker indexed and failed to index.
 */
public class CountStats
{
    private int success;
    private int failure;

    public CountStats(int aSuccess, int aFailure)
    {
        success = aSuccess;
        failure = aFailure;
    }

    public int getSuccess()
    {
        return success;
    }

    public void setSuccess(int aSuccess)
    {
        success = aSuccess;
    }

    public int getFailure()
    {
        return failure;
    }

    public void setFailure(int aFailure)
    {
        failure = aFailure;
    }
}
