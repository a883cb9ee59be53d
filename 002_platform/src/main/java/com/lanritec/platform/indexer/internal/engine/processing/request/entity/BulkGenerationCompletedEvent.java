package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.lanritec.platform.indexer.engine.model.IndexableEntity;

/**
 * Posted on the @Indexing event bus when the bulks of an entity's re-index are generated, with the
 * count of instances enqueued.
 */
public class BulkGenerationCompletedEvent {

  private final IndexableEntity entity;
  private final int enqueuedCount;

  public BulkGenerationCompletedEvent(IndexableEntity entity, int enqueuedCount) {
    this.entity = entity;
    this.enqueuedCount = enqueuedCount;
  }

  public IndexableEntity getEntity() {
    return entity;
  }

  public int getEnqueuedCount() {
    return enqueuedCount;
  }
}
