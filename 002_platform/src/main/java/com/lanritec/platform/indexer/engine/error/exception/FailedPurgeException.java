package com.lanritec.platform.indexer.engine.error.exception;

/**
 * The external storage failed to purge the previously indexed instances of an entity.
 */
public class FailedPurgeException extends IndexerException {

  public FailedPurgeException(String message) {
    super(message);
  }

}
