/*
 * Resolves the entity's index name and then deletes the documents of its class in one of two ways,
 * chosen by storage type. The deleted count is only logged; success does not depend on it.
 * Connector, response and runtime exceptions from either branch become a failed response instead
 * of propagating.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.purge;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.internal.engine.facade.database.EntityIndexNames;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;
import com.lanritec.platform.search.infrastructure.srs.SRSConnector;
import com.lanritec.platform.search.infrastructure.srs.SRSConnectorException;
import com.lanritec.platform.search.infrastructure.srs.SRSEndpointType;
import com.lanritec.platform.search.infrastructure.srs.SRSResponseException;
import com.lanritec.stubs.search.SearchIndexes;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

/**
 * Removes the previously indexed instances of an entity (the documents of its class in its index):
 * the search and reporting service's through its documents endpoint (a refusal is a failed purge),
 * another storage's in the search server's indexes its bulks go to.
 */
public class PurgeLogic {

  private static final LogHelper oLog = new LogHelper(PurgeLogic.class);

  private final SRSConnector connector;

  @Inject
  public PurgeLogic(SRSConnector connector) {
    this.connector = connector;
  }

  public PurgeLogicResponse execute(IndexableEntity entity) {
    // Computed once and used by both branches and the log line.
    String index = EntityIndexNames.indexOf(entity);
    try {
      long deleted;
      if (ExternalStorageServiceImpl.SEARCH_SERVICE == entity.getExternalStorageType()) {
        // The class is URL-encoded as UTF-8, so characters such as '&' or '=' cannot break the
        // query parameter; the body is empty.
        SRSConnector.SRSResponse<JsonNode> answer = connector.sendRequest(SRSEndpointType.DOCUMENTS, "DELETE",
            index + "?class=" + URLEncoder.encode(entity.getDbClassName(), StandardCharsets.UTF_8), "", JsonNode.class);
        // Any status other than 200, including other 2xx codes, counts as a failure.
        if (200 != answer.getStatusCode()) {
          return PurgeLogicResponse.failed("The search and reporting service answered " + answer.getStatusCode());
        }
        // A missing body or missing "deleted" field yields 0, because path() on an absent field
        // reads as 0.
        deleted = answer.getQueryResponse().map(it -> it.path("deleted").asLong()).orElse(0L);
      } else {
        SearchIndexes indexes = SearchIndexes.get();
        // A missing index means there is nothing to purge: 0, no delete call, and still a success.
        deleted = indexes.exists(index) ? indexes.deleteByClass(index, entity.getDbClassName()) : 0;
      }
      oLog.debug("[Indexer] Purged %d instances of '%s' from index '%s'", deleted, entity.getKey(), index);
      return PurgeLogicResponse.success();
    } catch (SRSConnectorException | SRSResponseException | RuntimeException e) {
      // String.valueOf turns a null exception message into the text "null", so a failed response
      // always carries a message.
      return PurgeLogicResponse.failed(String.valueOf(e.getMessage()));
    }
  }
}
