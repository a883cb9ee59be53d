package com.lanritec.platform.indexer.engine.processing;

import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

/**
 * A request to index (instances of) one indexable entity, in the storage of that entity.
 */
public interface IndexRequest extends ProcessingRequest {

  IndexableEntity getIndexableEntity();

  /** The version of the entity's indexing the request belongs to (-1: none). */
  long getTrackingEntityVersion();

  @Override
  default ExternalStorageService getExternalStorageType() {
    return getIndexableEntity().getExternalStorageType();
  }

  @Override
  default String describe() {
    return isResolved() ? "for entity '" + getIndexableEntity().getKey() + "'" : "";
  }

  @Override
  default ExceptionContext toExceptionContext() {
    return isResolved() ? ExceptionContext.forEntity(getIndexableEntity()) : new ExceptionContext();
  }
}
