package com.lanritec.pegarules.priv.biindexing;

import java.util.Map;

/**
 * The status of the search service's indexing: of an entity, of the incremental queue and of each
 * displayed category.
 */
public interface IndexingStatusAPI {

    EntityStatusInfo getEntityStatus(String entityName);

    String getIncrementalQueueStatus();

    Map<String, CategoryStatusInfo> getIndexingStatus();
}
