/*
 * Holds a fixed, read-only table from publication issue codes to the messages users are shown,
 * built once when the class loads.
 */
package com.lanritec.platform.indexer.internal.publication.error;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The messages for the users of the issue codes of a publication.
 */
public final class PublicationErrorCodes {

  /**
   * The builder keeps insertion order and fails at build, during class loading, if a code is put
   * twice; Map.get on a code that is absent yields null.
   */
  public static final Map<String, String> ERRORS = ImmutableMap.<String, String>builder()
      .put("ERR_CONNECTION_PROBLEM", "Unable to connect to the Search and Reporting Service.")
      .put("ERR_INVALID_RESPONSE_BODY", "The Search and Reporting Service sent a response that cannot be read.")
      .put("ERR_INVALID_SERVER_RESPONSE", "The Search and Reporting Service refused the request or sent an invalid response.")
      .put("ERR_QUERY_EXECUTION_FAILED", "The Search and Reporting Service failed to execute the data model publication.")
      .put("ERR_INVALID_REQUEST_BODY", "The Search and Reporting Service could not read the data model publication.")
      .put("ERR_MISSING_MODEL_NAME", "The data model has no name.")
      .build();

  private PublicationErrorCodes() {
  }
}
