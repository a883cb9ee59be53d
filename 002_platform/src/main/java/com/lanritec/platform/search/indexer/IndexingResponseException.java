package com.lanritec.platform.search.indexer;

/**
 * The search service answered an indexing request with an error.
 */
public class IndexingResponseException extends RuntimeException {

  public IndexingResponseException(String message) {
    super(message);
  }

  public IndexingResponseException(String message, Throwable cause) {
    super(message, cause);
  }
}
