/*
 * A command that carries the entity whose batch indexing is to be cancelled.
 */
package com.lanritec.platform.indexer.engine.controller.command;

import com.lanritec.platform.indexer.engine.controller.IndexingCommand;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommand;

import java.util.Objects;

/**
 * Cancels the batch indexing (re-index) of an entity.
 */
public class CancelEntityBatchIndexCmd implements IndexingCommand, ControllerCommand {

  private final IndexableEntity entity;

  public CancelEntityBatchIndexCmd(IndexableEntity aIndexableEntity) {
    // A null entity fails here with NullPointerException, so the getter never returns null.
    entity = Objects.requireNonNull(aIndexableEntity);
  }

  public IndexableEntity getIndexableEntity() {
    return entity;
  }

  @Override
  public String toString() {
    // Shows only the entity's key.
    return "CancelEntityBatchIndexCmd{" + entity.getKey() + '}';
  }
}
