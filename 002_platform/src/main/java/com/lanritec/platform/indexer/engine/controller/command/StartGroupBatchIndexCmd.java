/*
 * A command that carries the group whose entities' batch indexing is to start.
 */
package com.lanritec.platform.indexer.engine.controller.command;

import com.lanritec.platform.indexer.engine.controller.IndexingCommand;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommand;

import java.util.Objects;

/**
 * Starts the batch indexing of every entity of a group.
 */
public class StartGroupBatchIndexCmd implements IndexingCommand, ControllerCommand {

  private final IndexableGroup group;

  public StartGroupBatchIndexCmd(IndexableGroup aIndexableGroup) {
    // A null group fails here with NullPointerException, so the getter never returns null.
    group = Objects.requireNonNull(aIndexableGroup);
  }

  public IndexableGroup getIndexableGroup() {
    return group;
  }

  @Override
  public String toString() {
    // Shows only the group's key.
    return "StartGroupBatchIndexCmd{" + group.getKey() + '}';
  }
}
