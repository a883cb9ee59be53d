package com.lanritec.platform.indexer.infrastructure.error;

import com.lanritec.platform.indexer.engine.model.IndexableEntity;

import java.util.Optional;

/**
 * What an exception handler knows about the work that failed: the request's tracking id and, for
 * the work of one indexable entity, that entity (its progress record takes the error category).
 */
public class ExceptionContext {

  private final String trackingId;
  private final IndexableEntity indexableEntity;

  public ExceptionContext() {
    this(null, null);
  }

  private ExceptionContext(String trackingId, IndexableEntity indexableEntity) {
    this.trackingId = trackingId;
    this.indexableEntity = indexableEntity;
  }

  public static ExceptionContext forEntity(IndexableEntity indexableEntity) {
    return new ExceptionContext(null, indexableEntity);
  }

  public ExceptionContext withTrackingId(String trackingId) {
    return new ExceptionContext(trackingId, indexableEntity);
  }

  public Optional<String> getTrackingId() {
    return Optional.ofNullable(trackingId);
  }

  public Optional<IndexableEntity> getIndexableEntity() {
    return Optional.ofNullable(indexableEntity);
  }
}
