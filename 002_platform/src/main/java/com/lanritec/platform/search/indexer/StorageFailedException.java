package com.lanritec.platform.search.indexer;

/**
 * The search service failed while storing the indexed instances.
 */
public class StorageFailedException extends IndexingResponseException {

  public StorageFailedException(String message) {
    super(message);
  }

  public StorageFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
