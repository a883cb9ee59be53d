package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.lanritec.platform.indexer.engine.model.IndexableEntity;

/**
 * Posted on the @Indexing event bus when the bulks of an entity's re-index start to be generated.
 */
public class BulkGenerationStartedEvent {

  private final IndexableEntity entity;

  public BulkGenerationStartedEvent(IndexableEntity entity) {
    this.entity = entity;
  }

  public IndexableEntity getEntity() {
    return entity;
  }
}
