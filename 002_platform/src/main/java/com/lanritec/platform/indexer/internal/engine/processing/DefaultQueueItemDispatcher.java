package com.lanritec.platform.indexer.internal.engine.processing;

import com.google.common.collect.ImmutableMap;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.processing.IndexRequest;
import com.lanritec.platform.indexer.infrastructure.error.PluggableExceptionHandler;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;
import com.lanritec.platform.indexer.infrastructure.processing.QueueItemDispatcher;
import com.lanritec.platform.indexer.infrastructure.processing.RequestHandler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

/**
 * Routes each resolved request to the handler registered for its exact class and runs it in the
 * processing group the finder picks. Every exception from lookup or handling rolls the request's work
 * back and goes to the pluggable exception handler, which rethrows it where it should; the error
 * categories it records are committed.
 */
public class DefaultQueueItemDispatcher implements QueueItemDispatcher {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper LOG = new LogHelper(DefaultQueueItemDispatcher.class);

  private final Map<Class<? extends IndexRequest>, RequestHandler> handlers;

  private final ProcessingGroupFinder groupFinder;

  private final PluggableExceptionHandler pluggableExceptionHandler;

  @Inject
  public DefaultQueueItemDispatcher(Set<RequestHandler> requestHandlers,
                                    ProcessingGroupFinder groupFinder,
                                    PluggableExceptionHandler pluggableExceptionHandler) {

    Map<Class<? extends IndexRequest>, RequestHandler> handlerBuilder = new LinkedHashMap<>();
    for (RequestHandler handler : requestHandlers) {
      // Keyed by the handler's declared request type. If two handlers declare the same type, the
      // one iterated later replaces the earlier.
      handlerBuilder.put(getRequestType(handler), handler);
    }

    // ImmutableMap.copyOf rejects null keys, so a handler that returns a null request type fails
    // construction.
    handlers = ImmutableMap.copyOf(handlerBuilder);
    this.groupFinder = Objects.requireNonNull(groupFinder);
    this.pluggableExceptionHandler = pluggableExceptionHandler;

  }

  /**
   * The unchecked cast only adapts the handler's type to the map's key type. Nothing is checked at
   * runtime here.
   */
  @SuppressWarnings("unchecked")
  private <T> T getRequestType(RequestHandler handler) {
    return (T) handler.getRequestType();
  }

  @Override
  public void dispatch(ProcessingRequest request) {

    // Unresolved requests are logged and dropped without reaching the exception handler.
    if (!request.isResolved()) {
      LOG.warn("Unresolved %s dispatched.", request.getClass().getSimpleName());
      return;
    }

    try {
      ProcessingGroup group = selectProcessingGroup(request);
      RequestHandler handler = selectHandler(request);

      group.runHandler(handler, request);

    } catch (Exception e) {
      // The failed request's work is rolled back first (as the queue's consumer would after a rethrow), so the
      // error categories its handling records are committed without it and outlive that rollback.
      Database database = ThreadContainer.get().getDatabase();
      try {
        database.rollback();
      } catch (DatabaseException rollbackFailure) {
        throw new PRRuntimeException(rollbackFailure);
      }
      try {
        pluggableExceptionHandler.handle(e, request.toExceptionContext().withTrackingId(request.getTrackingId()));
      } finally {
        database.commit();
      }
    }
  }

  private RequestHandler selectHandler(ProcessingRequest request) {
    // Lookup uses the exact runtime class, so a subclass of a registered request type finds no
    // handler.
    RequestHandler handler = handlers.get(request.getClass());

    if (null == handler) {
      throw new UnsupportedOperationException(
          "The handler for requests '" + request.getClass().getSimpleName() + "' is not implemented.");
    }

    return handler;
  }

  private ProcessingGroup selectProcessingGroup(ProcessingRequest request) {
    return groupFinder.findProcessingGroup(request);
  }

}
