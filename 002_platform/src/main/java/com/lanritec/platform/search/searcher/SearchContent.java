package com.lanritec.platform.search.searcher;

import java.util.ArrayList;
import java.util.List;

/**
 * A query of one search index: the index, the query text, the property it is searched in (none: the
 * full text), the fields to return and at most how many hits.
 */
public class SearchContent
{
    private String indexName;
    private String query;
    private String searchInProperty;
    private int maxHits;
    private List<String> fields = new ArrayList<>();
    private long totalResultCount;

    public String getIndexName()
    {
        return indexName;
    }

    public void setIndexName(String aIndexName)
    {
        indexName = aIndexName;
    }

    public String getQuery()
    {
        return query;
    }

    public void setQuery(String aQuery)
    {
        query = aQuery;
    }

    public String getSearchInProperty()
    {
        return searchInProperty;
    }

    public void setSearchInProperty(String aProperty)
    {
        searchInProperty = aProperty;
    }

    public int getMaxHits()
    {
        return maxHits;
    }

    public void setMaxHits(int aMaxHits)
    {
        maxHits = aMaxHits;
    }

    /** The count of all documents the last search matched (not only the hits returned). */
    public long getTotalResultCount()
    {
        return totalResultCount;
    }

    public void setTotalResultCount(long aCount)
    {
        totalResultCount = aCount;
    }

    /** The fields each hit returns; empty: all of them. */
    public List<String> getFields()
    {
        return fields;
    }
}
