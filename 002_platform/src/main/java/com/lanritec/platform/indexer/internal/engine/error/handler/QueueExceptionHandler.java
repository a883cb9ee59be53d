/*
 * Handles QueueException raised in queue processing. handle logs it with a warning that indexing
 * may not work until the issue is fixed, and saves the QUEUE error category. It does not call
 * propagateIfPossible, so handling of a queue error ends in this method.
 */
package com.lanritec.platform.indexer.internal.engine.error.handler;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.engine.error.exception.QueueException;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;

import javax.inject.Inject;

/**
 * Handler for {@link QueueException}.
 */
public class QueueExceptionHandler extends AbstractExceptionHandler<QueueException> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOG = new LogHelper(QueueExceptionHandler.class);
  private static final String ERROR_MSG =
      "Queue Processor error detected by the Indexer module. The indexing might not work, until the issue is fixed.";

  @Inject
  public QueueExceptionHandler(ErrorCategorySaver errorCategorySaver) {
    // Passes null as the log helper; the package-visible constructor lets tests inject one.
    super(errorCategorySaver, null);
  }

  @VisibleForTesting
  QueueExceptionHandler(ErrorCategorySaver errorCategorySaver, LogHelper injectedHelper) {
    super(errorCategorySaver, injectedHelper);
  }

  @Override
  public Class<QueueException> getExceptionType() {
    return QueueException.class;
  }

  @Override
  public void handle(QueueException exception, ExceptionContext context) {
    log(LOG).error(exception, generateLogMessage(exception, context, ERROR_MSG));

    // Saving QUEUE is the last step and nothing after it rethrows, so handle returns normally
    // unless the logging or the saving itself fails.
    saveErrorCategory(context, ErrorCategory.QUEUE);

    // The exception is not propagated further.
  }
}
