/*
 * Handles IndexingFailedException, the case where the service reports a problem during indexing.
 * handle logs the exception with a message that points to the response payload, and then calls
 * propagateIfPossible. Unlike the other handlers here that propagate, it writes no error category,
 * so its own code never uses the ErrorCategorySaver passed to the base class.
 */
package com.lanritec.platform.indexer.internal.engine.error.handler;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.indexer.internal.engine.error.exception.IndexingFailedException;

import javax.inject.Inject;

/**
 * Handler for the service response when it reports a problem during indexing.
 */
public class IndexingFailedExceptionHandler extends AbstractExceptionHandler<IndexingFailedException> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOG = new LogHelper(IndexingFailedExceptionHandler.class);
  /**
   * Log text sends the reader to the index response payload, because the details of the failure
   * come from the service's own report.
   */
  private static final String ERROR_MESSAGE = "The service reported a problem." +
      " Please examine the index response payload, and in case of doubts - contact the support.";

  @Inject
  public IndexingFailedExceptionHandler(ErrorCategorySaver errorCategorySaver) {
    // Passes null as the log helper; the package-visible constructor below lets tests inject one.
    super(errorCategorySaver, null);
  }

  @VisibleForTesting
  IndexingFailedExceptionHandler(ErrorCategorySaver errorCategorySaver, LogHelper injectedHelper) {
    super(errorCategorySaver, injectedHelper);
  }

  @Override
  public Class<IndexingFailedException> getExceptionType() {
    return IndexingFailedException.class;
  }

  @Override
  public void handle(IndexingFailedException exception, ExceptionContext context) {
    log(LOG).error(exception, generateLogMessage(exception, context, ERROR_MESSAGE));

    // No error category is saved here.

    propagateIfPossible(exception, context);
  }
}
