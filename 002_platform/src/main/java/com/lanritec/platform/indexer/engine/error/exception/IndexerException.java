package com.lanritec.platform.indexer.engine.error.exception;

/**
 * The indexer's unchecked exception; it may carry the tracking id of the request it failed in.
 */
public class IndexerException extends RuntimeException {

  private String trackingId;

  public IndexerException(String message) {
    super(message);
  }

  public IndexerException(String message, Throwable cause) {
    super(message, cause);
  }

  public String getTrackingId() {
    return trackingId;
  }

  public IndexerException setTrackingId(String trackingId) {
    this.trackingId = trackingId;
    return this;
  }
}
