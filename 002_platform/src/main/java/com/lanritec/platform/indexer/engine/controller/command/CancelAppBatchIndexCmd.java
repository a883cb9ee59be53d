package com.lanritec.platform.indexer.engine.controller.command;

import com.lanritec.platform.indexer.engine.controller.IndexingCommand;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommand;

import java.util.Objects;

/**
 * Cancels the batch indexing of every entity of a group (an application or the SRS deployment).
 */
public class CancelAppBatchIndexCmd implements IndexingCommand, ControllerCommand {

  private final IndexableGroup group;

  public CancelAppBatchIndexCmd(IndexableGroup aIndexableGroup) {
    group = Objects.requireNonNull(aIndexableGroup);
  }

  public IndexableGroup getIndexableGroup() {
    return group;
  }

  @Override
  public String toString() {
    return "CancelAppBatchIndexCmd{" + group.getKey() + '}';
  }
}
