package com.lanritec.platform.search.searcher;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.search.index.name.prefix.IndexNamePrefixProvider;
import com.lanritec.stubs.search.SearchIndexes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs queries on the search server's indexes (the index of a name is the system's index name prefix
 * followed by the name).
 */
@Singleton
public class Searcher
{
    private static final ObjectMapper JSON = new ObjectMapper();

    private final IndexNamePrefixProvider prefixProvider;

    /** Told of the execution of a query. */
    public interface QueryExecutionObserver
    {
    }

    @Inject
    public Searcher(IndexNamePrefixProvider aPrefixProvider)
    {
        prefixProvider = aPrefixProvider;
    }

    /**
     * The hits of the query, best first, at most its max hits: its text matched in its search-in
     * property, else in the full text; each hit with the fields asked for (none asked: all). The
     * content gets the count of all documents matched.
     */
    public List<SearchResult> search(SearchContent aContent)
    {
        String query = aContent.getQuery();
        String property = aContent.getSearchInProperty();
        Map<String, String> fields = property == null || property.isEmpty() || query == null
                ? Collections.emptyMap() : Collections.singletonMap(property, query);
        String fullText = fields.isEmpty() ? query : null;
        SearchIndexes.Result found = SearchIndexes.get().search(prefixProvider.get() + aContent.getIndexName(), fields,
                fullText, 0, aContent.getMaxHits());
        aContent.setTotalResultCount(found.total);
        List<SearchResult> results = new ArrayList<>();
        for (SearchIndexes.Hit hit : found.hits)
        {
            results.add(new SearchResult(toMap(hit.source, aContent.getFields())));
        }
        return results;
    }

    /** Whether the index of the name exists on the search server. */
    public boolean indexExists(String aIndexName)
    {
        return SearchIndexes.get().exists(prefixProvider.get() + aIndexName);
    }

    private static StringMap toMap(String aSource, List<String> aFields)
    {
        StringMap map = new HashStringMap();
        try
        {
            JsonNode source = JSON.readTree(aSource);
            for (Iterator<Map.Entry<String, JsonNode>> it = source.fields(); it.hasNext();)
            {
                Map.Entry<String, JsonNode> field = it.next();
                if ((aFields.isEmpty() || aFields.contains(field.getKey())) && field.getValue().isValueNode())
                {
                    map.putString(field.getKey(), field.getValue().asText());
                }
            }
        }
        catch (IOException e)
        {
            throw new PRRuntimeException(e);
        }
        return map;
    }
}
