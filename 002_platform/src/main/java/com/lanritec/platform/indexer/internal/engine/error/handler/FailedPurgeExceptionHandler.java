/*
 * Handles FailedPurgeException, whose log message reports that external storage failed while
 * purging previously indexed data. handle logs the exception with that fixed message, saves the
 * STORAGE error category for the context, and then calls propagateIfPossible.
 */
package com.lanritec.platform.indexer.internal.engine.error.handler;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.engine.error.exception.FailedPurgeException;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;

import javax.inject.Inject;

/**
 * Handler for the {@link FailedPurgeException}.
 */
public class FailedPurgeExceptionHandler extends AbstractExceptionHandler<FailedPurgeException> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOG = new LogHelper(FailedPurgeExceptionHandler.class);
  private static final String ERROR_MSG =
      "External storage reported an error while attempting to purge previously indexed data";

  /**
   * This injection constructor is package-private, as in IndexingResponseExceptionHandler, and
   * passes null as the log helper; the constructor below lets tests supply one.
   */
  @Inject
  FailedPurgeExceptionHandler(ErrorCategorySaver errorCategorySaver) {
    super(errorCategorySaver, null);
  }

  @VisibleForTesting
  FailedPurgeExceptionHandler(ErrorCategorySaver errorCategorySaver, LogHelper injectedHelper) {
    super(errorCategorySaver, injectedHelper);
  }

  @Override
  public Class<FailedPurgeException> getExceptionType() {
    return FailedPurgeException.class;
  }

  @Override
  public void handle(FailedPurgeException exception, ExceptionContext context) {
    log(LOG).error(exception, generateLogMessage(exception, context, ERROR_MSG));

    // STORAGE is also the category that IndexingResponseExceptionHandler saves, so both failures
    // appear under the same category in indexing progress.
    saveErrorCategory(context, ErrorCategory.STORAGE);
    propagateIfPossible(exception, context);
  }
}
