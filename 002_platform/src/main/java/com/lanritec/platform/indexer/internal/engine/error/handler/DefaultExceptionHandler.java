/*
 * Handles any Exception with a generic unhandled-error message. handle logs the exception, saves
 * the INTERNAL error category for the context, and then calls propagateIfPossible. Its declared
 * type is Exception itself, the widest type among the handlers in this package.
 */
package com.lanritec.platform.indexer.internal.engine.error.handler;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;

import javax.inject.Inject;

/**
 * Default handler for {@link Exception}.
 */
public class DefaultExceptionHandler extends AbstractExceptionHandler<Exception> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOG = new LogHelper(DefaultExceptionHandler.class);
  private static final String ERROR_MSG = "Unhandled Indexer error occurred - please contact the support.";

  @Inject
  public DefaultExceptionHandler(ErrorCategorySaver errorCategorySaver) {
      // Passes null as the log helper; tests use the package-visible constructor to pass one in.
      super(errorCategorySaver, null);
  }

  @VisibleForTesting
  DefaultExceptionHandler(ErrorCategorySaver errorCategorySaver, LogHelper injectedHelper) {
    super(errorCategorySaver, injectedHelper);
  }

  @Override
  public Class<Exception> getExceptionType() {
    return Exception.class;
  }

  @Override
  public void handle(Exception exception, ExceptionContext context) {
    log(LOG).error(exception, generateLogMessage(exception, context, ERROR_MSG));

    // INTERNAL is the same category RuntimeExceptionHandler saves, so only the log message tells
    // these two cases apart.
    saveErrorCategory(context, ErrorCategory.INTERNAL);

    propagateIfPossible(exception, context);
  }
}
