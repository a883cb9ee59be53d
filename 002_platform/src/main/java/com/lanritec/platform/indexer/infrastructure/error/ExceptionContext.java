package com.lanritec.platform.indexer.infrastructure.error;

import java.util.Optional;

/**
 * What an exception handler knows about the work that failed: the request's tracking id.
 */
public class ExceptionContext {

  private final String trackingId;

  public ExceptionContext() {
    this(null);
  }

  private ExceptionContext(String trackingId) {
    this.trackingId = trackingId;
  }

  public ExceptionContext withTrackingId(String trackingId) {
    return new ExceptionContext(trackingId);
  }

  public Optional<String> getTrackingId() {
    return Optional.ofNullable(trackingId);
  }
}
