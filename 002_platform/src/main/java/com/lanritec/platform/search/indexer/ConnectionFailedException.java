package com.lanritec.platform.search.indexer;

/**
 * The search service could not be reached.
 */
public class ConnectionFailedException extends IndexingResponseException {

  public ConnectionFailedException(String message) {
    super(message);
  }

  public ConnectionFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
