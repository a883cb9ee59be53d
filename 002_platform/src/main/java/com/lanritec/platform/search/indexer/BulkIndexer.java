package com.lanritec.platform.search.indexer;

import java.util.Map;

/**
 * Collects index and delete requests and sends them to the search server in bulks.
 */
public interface BulkIndexer
{
    /**
     * Adds the content to the bulk; when the bulk is full it is sent, and the answer of that send is returned
     * (an answer of no requests while the bulk is still filling).
     */
    IndexResponse addToBulkRequest(IndexContent aContent);

    /** Sends what the bulk holds and returns the answer of that send. */
    IndexResponse processBulkRequest();

    /** The property mappings per index name (index name to a map of type to property names). */
    void setIndexToMappingsMetadata(Map<String, Object> aIndexToMappings);
}
