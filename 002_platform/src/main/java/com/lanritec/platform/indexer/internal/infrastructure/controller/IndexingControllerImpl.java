/*
 * Routes each controller command to the single handler registered for the command's exact runtime
 * class. The routing table is built once from the injected set of handlers. A second handler for
 * the same command type makes construction fail, and a command with no handler fails when it is
 * sent.
 */
package com.lanritec.platform.indexer.internal.infrastructure.controller;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.infrastructure.controller.CommandHandler;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommand;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Hands each command to the handler of its class.
 */
public class IndexingControllerImpl implements IndexingController {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(IndexingControllerImpl.class);

  private final Map<Class<?>, CommandHandler<ControllerCommand>> handlers = new LinkedHashMap<>();

  @Inject
  @SuppressWarnings("unchecked")
  public IndexingControllerImpl(Set<CommandHandler> aHandlers) {
    for (CommandHandler handler : aHandlers) {
      // put returns the previous mapping, so a non-null result means two handlers claim the same
      // command class, and the exception stops construction.
      if (null != handlers.put(handler.getCommandType(), handler)) {
        throw new IllegalArgumentException("Duplicate handler for command '" + handler.getCommandType().getName() + "'");
      }
    }
  }

  @Override
  public CommandResults sendCommand(ControllerCommand aCommand) {
    // The lookup uses the exact class, so a subclass of a registered command type finds no
    // handler.
    CommandHandler<ControllerCommand> handler = handlers.get(aCommand.getClass());
    if (null == handler) {
      throw new UnsupportedOperationException("No handler for command '" + aCommand.getClass().getSimpleName() + "'");
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug("[Indexer][Controller] Executing command %s", aCommand);
    }
    return handler.handle(aCommand);
  }
}
