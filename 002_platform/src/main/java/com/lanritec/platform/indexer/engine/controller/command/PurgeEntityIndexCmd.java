/*
 * A command that carries the entity whose indexed documents are to be purged.
 */
package com.lanritec.platform.indexer.engine.controller.command;

import com.lanritec.platform.indexer.engine.controller.IndexingCommand;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommand;

import java.util.Objects;

/**
 * Removes every indexed document of an entity from its storage.
 */
public class PurgeEntityIndexCmd implements IndexingCommand, ControllerCommand {

  private final IndexableEntity entity;

  public PurgeEntityIndexCmd(IndexableEntity aIndexableEntity) {
    // A null entity fails here with NullPointerException, so the getter never returns null.
    entity = Objects.requireNonNull(aIndexableEntity);
  }

  public IndexableEntity getIndexableEntity() {
    return entity;
  }

  @Override
  public String toString() {
    // Shows only the entity's key.
    return "PurgeEntityIndexCmd{" + entity.getKey() + '}';
  }
}
