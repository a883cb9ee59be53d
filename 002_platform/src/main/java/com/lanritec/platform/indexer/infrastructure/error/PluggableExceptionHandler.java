package com.lanritec.platform.indexer.infrastructure.error;

import com.google.common.collect.ImmutableMap;
import com.lanritec.platform.indexer.internal.engine.error.handler.AbstractExceptionHandler;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands an exception to the handler bound for its class, else for its nearest superclass that has
 * one (the handler of Exception takes whatever no other handler takes).
 */
@Singleton
public class PluggableExceptionHandler {

  private final Map<Class<?>, AbstractExceptionHandler<?>> handlers;

  @Inject
  public PluggableExceptionHandler(Set<AbstractExceptionHandler<?>> exceptionHandlers) {
    ImmutableMap.Builder<Class<?>, AbstractExceptionHandler<?>> builder = ImmutableMap.builder();
    exceptionHandlers.forEach(handler -> builder.put(handler.getExceptionType(), handler));
    handlers = builder.build();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public void handle(Exception exception, ExceptionContext context) {
    for (Class<?> type = exception.getClass(); type != null; type = type.getSuperclass()) {
      AbstractExceptionHandler handler = handlers.get(type);
      if (null != handler) {
        handler.handle(exception, context);
        return;
      }
    }
  }
}
