package com.lanritec.platform.indexer.infrastructure.processing;

import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

/**
 * A request taken from an indexing queue, handed to the RequestHandler of its class.
 */
public interface ProcessingRequest {

  /**
   * @return the tracking id that follows the request through the logs.
   */
  String getTrackingId();

  /**
   * @return false for a request whose queue item could not be resolved (nothing to handle).
   */
  boolean isResolved();

  /**
   * Logs the request's arrival on the handler's log.
   */
  void logArrival(LogHelper aHandlerLogHelper);

  /**
   * @return the storage the request is for.
   */
  ExternalStorageService getExternalStorageType();

  /**
   * @return a short description of the request for messages.
   */
  String describe();

  /**
   * @return what an exception handler is told about the request (requests of an entity name it).
   */
  default ExceptionContext toExceptionContext() {
    return new ExceptionContext();
  }
}
