/*
 * A command that carries the entity whose batch indexing is to start.
 */
package com.lanritec.platform.indexer.engine.controller.command;

import com.lanritec.platform.indexer.engine.controller.IndexingCommand;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommand;

import java.util.Objects;

/**
 * Starts the batch indexing (re-index) of every instance of an entity.
 */
public class StartEntityBatchIndexCmd implements IndexingCommand, ControllerCommand {

  private final IndexableEntity entity;

  public StartEntityBatchIndexCmd(IndexableEntity aEntity) {
    // A null entity fails here with NullPointerException, so the getter never returns null.
    entity = Objects.requireNonNull(aEntity);
  }

  public IndexableEntity getIndexableEntity() {
    return entity;
  }

  @Override
  public String toString() {
    // Shows only the entity's key.
    return "StartEntityBatchIndexCmd{" + entity.getKey() + '}';
  }
}
