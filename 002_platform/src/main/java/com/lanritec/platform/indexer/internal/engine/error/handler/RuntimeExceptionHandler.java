/*
 * Handles RuntimeException. handle logs it with an internal-error message, saves the INTERNAL
 * error category for the context, and then calls propagateIfPossible. It mirrors
 * DefaultExceptionHandler step for step and differs only in its declared type and the wording of
 * its message.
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
 * Default handler for {@link RuntimeException}.
 */
public class RuntimeExceptionHandler extends AbstractExceptionHandler<RuntimeException> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOG = new LogHelper(RuntimeExceptionHandler.class);
  private static final String ERROR_MSG = "Internal Indexer error occurred - please contact the support.";

  @Inject
  public RuntimeExceptionHandler(ErrorCategorySaver errorCategorySaver) {
      // Passes null as the log helper; tests use the package-visible constructor to supply one.
      super(errorCategorySaver, null);
  }

  @VisibleForTesting
  RuntimeExceptionHandler(ErrorCategorySaver errorCategorySaver, LogHelper injectedHelper) {
    super(errorCategorySaver, injectedHelper);
  }

  @Override
  public Class<RuntimeException> getExceptionType() {
    return RuntimeException.class;
  }

  @Override
  public void handle(RuntimeException exception, ExceptionContext context) {
    log(LOG).error(exception, generateLogMessage(exception, context, ERROR_MSG));

    // INTERNAL is the category DefaultExceptionHandler also saves, so the two handlers leave
    // identical progress records.
    saveErrorCategory(context, ErrorCategory.INTERNAL);

    propagateIfPossible(exception, context);
  }
}
