/*
 * Sends one delete request to the SRS model endpoint and turns the result into a publication
 * outcome. A failure to connect and a failure to parse the body each map to their own fixed issue
 * code. A non-200 status or an absent parsed body maps to a third code. Otherwise the errors in
 * the parsed response are collected as issue codes, and an empty set means success. The injected
 * connector is the only state, so each call stands alone.
 */
package com.lanritec.platform.indexer.internal.storage.srs.publisher;

import com.google.common.collect.ImmutableSet;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.management.DataModelPublisher.PublicationOutcome;
import com.lanritec.platform.search.infrastructure.srs.JsonNodeQueryResponse;
import com.lanritec.platform.search.infrastructure.srs.SRSConnector;
import com.lanritec.platform.search.infrastructure.srs.SRSConnectorException;
import com.lanritec.platform.search.infrastructure.srs.SRSEndpointType;
import com.lanritec.platform.search.infrastructure.srs.SRSResponseException;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

/**
 * Deletes every data model of the search and reporting service (the operation "delete" at its
 * MODEL endpoint).
 */
public class SRSDelete {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(SRSDelete.class);

  private final SRSConnector connector;

  @Inject
  public SRSDelete(SRSConnector aConnector) {
    // The connector is required here, so tryDelete never checks it for null.
    connector = Objects.requireNonNull(aConnector);
  }

  /**
   * @return success, or the issue codes of the failure.
   */
  public PublicationOutcome tryDelete() {
    SRSConnector.SRSResponse<JsonNodeQueryResponse> response;
    try {
      // The request body is a fixed JSON string, and the response body is parsed into a
      // JsonNodeQueryResponse.
      response = connector.sendRequest(SRSEndpointType.MODEL, "{\"operation\":\"delete\"}", JsonNodeQueryResponse.class);
    } catch (SRSResponseException e) {
      oLog.error("[Model delete] Unable to parse the response body from SRS: " + e.getMessage());
      return PublicationOutcome.failure(ImmutableSet.of("ERR_INVALID_RESPONSE_BODY"));
    } catch (SRSConnectorException e) {
      oLog.error("[Model delete] Unable to connect to SRS: " + e.getMessage());
      return PublicationOutcome.failure(ImmutableSet.of("ERR_CONNECTION_PROBLEM"));
    }
    // This check runs before the errors are read, so the get() below never meets an empty
    // optional. For example, status 500 gives ERR_INVALID_SERVER_RESPONSE whatever the body holds.
    if (200 != response.getStatusCode() || !response.getQueryResponse().isPresent()) {
      return PublicationOutcome.failure(ImmutableSet.of("ERR_INVALID_SERVER_RESPONSE"));
    }
    // Insertion-ordered set, so errors with sub codes A, B, A yield {A, B}. Several errors without
    // inner errors add the generic code only once.
    Set<String> issues = new LinkedHashSet<>();
    response.getQueryResponse().get().getErrors().forEach(error -> {
      if (null == error.getExtensions() || error.getExtensions().getErrors().isEmpty()) {
        issues.add("ERR_QUERY_EXECUTION_FAILED");
      } else {
        error.getExtensions().getErrors().forEach(inner -> issues.add(inner.getSubCode()));
      }
    });
    // An empty errors list in the response gives success.
    return issues.isEmpty() ? PublicationOutcome.success() : PublicationOutcome.failure(issues);
  }
}
