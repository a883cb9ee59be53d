package com.lanritec.platform.indexer.infrastructure.controller;

/**
 * Carries out the commands of one class for the IndexingController (bound in the injector's set
 * of command handlers).
 *
 * @param <C> the command class.
 */
public interface CommandHandler<C extends ControllerCommand> {

  /**
   * @return the class of the commands this handler carries out.
   */
  Class<C> getCommandType();

  /**
   * @param aCommand the command.
   * @return its results.
   */
  CommandResults handle(C aCommand);
}
