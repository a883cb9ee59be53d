/*
 * Buffers documents and sends them in batches to the service's documents endpoint.
 * addToBulkRequest collects content and calls processBulkRequest once the buffer reaches the bulk
 * size. processBulkRequest groups the buffer by index, sends one JSON array per index through
 * send, and sums the indexed and failed counts into a Response. Both methods are synchronized
 * because they share the pending buffer.
 */
package com.lanritec.platform.indexer.internal.storage.srs.publisher;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanritec.platform.search.indexer.AuthenticationException;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.ConnectionFailedException;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexResponse;
import com.lanritec.platform.search.indexer.IndexingResponseException;
import com.lanritec.platform.search.indexer.LargePayloadException;
import com.lanritec.platform.search.indexer.StorageFailedException;
import com.lanritec.platform.search.infrastructure.srs.SRSConnector;
import com.lanritec.platform.search.infrastructure.srs.SRSConnectorException;
import com.lanritec.platform.search.infrastructure.srs.SRSEndpointType;
import com.lanritec.platform.search.infrastructure.srs.SRSResponseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Sends bulks of documents to the search and reporting service's documents endpoint, one request per
 * index of the bulk (each document with its id as _id). The service's refusals are the search
 * indexer's exceptions: a refused token, a payload too large, any other error status, a service out
 * of reach.
 */
public class SRSBulkIndexer implements BulkIndexer {

  private static final int UNAUTHORIZED = 401;
  private static final int PAYLOAD_TOO_LARGE = 413;

  private final SRSConnector connector;
  private final int bulkSize;
  private final List<IndexContent> pending = new ArrayList<>();

  public SRSBulkIndexer(SRSConnector connector, int bulkSize) {
    this.connector = connector;
    this.bulkSize = bulkSize;
  }

  @Override
  public synchronized IndexResponse addToBulkRequest(IndexContent content) {
    pending.add(content);
    // With a bulk size of 3, the first two adds return zero counts and the third sends all three;
    // a bulk size of 1 or less sends on every add.
    return pending.size() >= bulkSize ? processBulkRequest() : new Response(0, 0);
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized IndexResponse processBulkRequest() {
    // A linked map keeps the indexes in the order first seen: documents for a, b and a give two
    // requests, first a with two documents, then b.
    Map<String, JSONArray> byIndex = new LinkedHashMap<>();
    for (IndexContent content : pending) {
      JSONObject document = new JSONObject(content.getJson());
      document.put("_id", content.getDocId());
      byIndex.computeIfAbsent(content.getIndexName(), index -> new JSONArray()).add(document);
    }
    // Only the first pending document's pxObjClass is read, and it is used only to label a bulk
    // refused as too large; an empty buffer sends nothing and returns zero counts.
    String className = pending.isEmpty() ? null : String.valueOf(pending.get(0).getJson().get("pxObjClass"));
    // The buffer is cleared before any request is sent, so documents are not kept for a later call
    // even when a request throws.
    pending.clear();
    int indexed = 0;
    int failed = 0;
    for (Map.Entry<String, JSONArray> bulk : byIndex.entrySet()) {
      JsonNode answer = send(bulk.getKey(), bulk.getValue().toJSONString(), className);
      // Jackson's path gives a missing node for an absent field, so a reply without indexed adds
      // 0, and one without failures adds 0 to the failed count.
      indexed += answer.path("indexed").asInt();
      failed += answer.path("failures").size();
    }
    return new Response(indexed, failed);
  }

  private JsonNode send(String index, String documents, String className) {
    SRSConnector.SRSResponse<JsonNode> answer;
    try {
      answer = connector.sendRequest(SRSEndpointType.DOCUMENTS, index, documents, JsonNode.class);
    } catch (SRSConnectorException e) {
      // Connector errors become the search indexer's exceptions: a connection problem becomes
      // ConnectionFailedException and an unreadable response becomes IndexingResponseException.
      throw new ConnectionFailedException(e.getMessage(), e);
    } catch (SRSResponseException e) {
      throw new IndexingResponseException(e.getMessage(), e);
    }
    switch (answer.getStatusCode()) {
      case 200:
        // A 200 reply must carry a body; otherwise it is treated as an indexing response error.
        return answer.getQueryResponse().orElseThrow(() -> new IndexingResponseException("The service's answer has no body"));
      case UNAUTHORIZED:
        throw new AuthenticationException("The search and reporting service refused the service token");
      case PAYLOAD_TOO_LARGE:
        throw new LargePayloadException("The search and reporting service refused the bulk as too large", className);
      default:
        throw new StorageFailedException("The search and reporting service answered " + answer.getStatusCode()
            + " to a bulk of index '" + index + "'");
    }
  }

  /** The service takes the mappings from the published data model. */
  @Override
  public void setIndexToMappingsMetadata(Map<String, Object> indexToMappings) {
  }

  /**
   * Holds the counts as a two-element array, indexed first and failed second, which is the array
   * getCount returns.
   */
  private static final class Response implements IndexResponse {
    private final int[] count;

    Response(int indexed, int failed) {
      count = new int[] {indexed, failed};
    }

    @Override
    public Set<String> getParseExceptionProperties() {
      return Set.of();
    }

    @Override
    public int[] getCount() {
      return count;
    }

    @Override
    public boolean hasAnyFailures() {
      // Failures are reported only for a positive failed count; the parse exception properties are
      // always empty.
      return count[1] > 0;
    }
  }
}
