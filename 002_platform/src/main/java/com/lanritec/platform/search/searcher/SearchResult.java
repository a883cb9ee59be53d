package com.lanritec.platform.search.searcher;

import com.lanritec.pegarules.pub.util.StringMap;

/** One hit of a search: its fields by name. */
public class SearchResult
{
    private final StringMap results;

    public SearchResult(StringMap aResults)
    {
        results = aResults;
    }

    public StringMap getResults()
    {
        return results;
    }
}
