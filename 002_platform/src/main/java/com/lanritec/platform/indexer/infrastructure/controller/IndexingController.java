package com.lanritec.platform.indexer.infrastructure.controller;

/**
 * Carries out the commands of the indexing service (publish a data model, start or cancel
 * indexing, ...).
 */
public interface IndexingController {

  /**
   * @param aCommand the command.
   * @return the results of the command.
   */
  CommandResults sendCommand(ControllerCommand aCommand);
}
