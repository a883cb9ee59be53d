/*
 * Deletes documents from the in-node search indexes, either by id or by field match across one
 * index or a set of indexes chosen by prefix. Index names are lowercased before lookup, so callers
 * may pass mixed case.
 */
package com.lanritec.platform.search.indexer.internal;

import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexExecutor;
import com.lanritec.stubs.search.SearchIndexes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends single requests to the search server's indexes (SearchIndexes). A field name's ".raw" suffix (the
 * field's exact form) is the field itself here, since every field is matched exactly.
 */
public class IndexExecutorImpl implements IndexExecutor
{
    @Override
    public long deleteDocuments(List<Map<String, String>> aFieldValues, String aIndexName)
    {
        SearchIndexes indexes = SearchIndexes.get();
        long count = 0;
        // "Work*" becomes "work*" and then covers every index whose name starts with "work".
        for (String index : indexesOf(indexes, aIndexName.toLowerCase()))
        {
            for (Map<String, String> values : aFieldValues)
            {
                Map<String, String> fields = new HashMap<>();
                values.forEach((name, value) -> {
                    // A null value is dropped, so the field matches any value. A name like
                    // "status.raw" is matched as "status".
                    if (value != null)
                    {
                        fields.put(name.endsWith(".raw") ? name.substring(0, name.length() - 4) : name, value);
                    }
                });
                // The count sizes the search, so a single search returns every hit. For example, 5
                // matches give a search from offset 0 with size 5.
                int found = (int) indexes.count(index, fields, null);
                for (SearchIndexes.Hit hit : indexes.search(index, fields, null, 0, found).hits)
                {
                    // Only the deletes for which deleteById returns true add to the count.
                    if (indexes.deleteById(index, hit.id))
                    {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    @Override
    public void deleteDocumentById(IndexContent aContent)
    {
        SearchIndexes.get().deleteById(aContent.getIndexName().toLowerCase(), aContent.getDocId());
    }

    private static List<String> indexesOf(SearchIndexes aIndexes, String aName)
    {
        List<String> names = new ArrayList<>();
        // Only a trailing '*' is a wildcard. Without one, the name is used as given.
        if (aName.endsWith("*"))
        {
            String prefix = aName.substring(0, aName.length() - 1);
            for (String name : aIndexes.names())
            {
                if (name.startsWith(prefix))
                {
                    names.add(name);
                }
            }
        }
        else
        {
            names.add(aName);
        }
        return names;
    }
}
