package com.lanritec.platform.search.indexer;

import java.util.Set;

/**
 * The search server's answer to an index request.
 */
public interface IndexResponse
{
    /** The properties whose values the index could not parse for their mapped type. */
    Set<String> getParseExceptionProperties();

    /** The count of requests that succeeded [0] and failed [1]. */
    int[] getCount();

    /** Whether any request failed. */
    boolean hasAnyFailures();
}
