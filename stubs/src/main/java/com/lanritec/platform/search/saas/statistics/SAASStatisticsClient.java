// Stand-in for the client of the search service's storage statistics: the documents of each class in
// the search server's indexes (SearchIndexes), counted and sized (their JSON source) per class.
package com.lanritec.platform.search.saas.statistics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.pegarules.priv.biindexing.StorageUsage;
import com.lanritec.stubs.search.SearchIndexes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SAASStatisticsClient {
    private static final ObjectMapper JSON = new ObjectMapper();

    /** The storage of each class (only those given; null: every class), in the unit. */
    public List<StorageUsage> getStatistics(Set<String> aClasses, StorageUnit aUnit) {
        SearchIndexes indexes = SearchIndexes.get();
        Map<String, long[]> perClass = new TreeMap<>();
        for (String index : indexes.names()) {
            long total = indexes.count(index, Map.of(), null);
            if (total == 0) {
                continue;
            }
            for (SearchIndexes.Hit hit : indexes.search(index, Map.of(), null, 0, (int) total).hits) {
                String className;
                try {
                    className = JSON.readTree(hit.source).path(SearchIndexes.CLASS).asText("");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                if (className.isEmpty() || (aClasses != null && !aClasses.contains(className))) {
                    continue;
                }
                long[] usage = perClass.computeIfAbsent(className, k -> new long[2]);
                usage[0]++;
                usage[1] += hit.source.getBytes(StandardCharsets.UTF_8).length;
            }
        }
        List<StorageUsage> statistics = new ArrayList<>();
        perClass.forEach((name, usage) -> statistics.add(new StorageUsage(name, usage[0], aUnit.of(usage[1]), aUnit)));
        return statistics;
    }
}
