/*
 * Handles IndexingResponseException as an unhandled indexing response error. handle logs it with a
 * fixed message, saves the STORAGE error category for the context, and then calls
 * propagateIfPossible.
 */
package com.lanritec.platform.indexer.internal.engine.error.handler;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.search.indexer.IndexingResponseException;

import javax.inject.Inject;

/**
 * Handler for {@link IndexingResponseException}.
 */
public class IndexingResponseExceptionHandler extends AbstractExceptionHandler<IndexingResponseException> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOG = new LogHelper(IndexingResponseExceptionHandler.class);
  /**
   * Unlike the other handler messages, this one carries its own [Indexer] prefix, and it is passed
   * to generateLogMessage as is.
   */
  private static final String ERROR_MSG = "[Indexer] Unhandled indexing response error occurred.";

  @Inject
  IndexingResponseExceptionHandler(ErrorCategorySaver errorCategorySaver) {
    // A package-private injection constructor that passes null as the log helper; tests supply one
    // through the constructor below.
    super(errorCategorySaver, null);
  }

  @VisibleForTesting
  IndexingResponseExceptionHandler(ErrorCategorySaver errorCategorySaver, LogHelper injectedHelper) {
    super(errorCategorySaver, injectedHelper);
  }

  @Override
  public Class<IndexingResponseException> getExceptionType() {
    return IndexingResponseException.class;
  }

  @Override
  public void handle(IndexingResponseException exception, ExceptionContext context) {
    log(LOG).error(exception, generateLogMessage(exception, context, ERROR_MSG));

    // STORAGE is shared with FailedPurgeExceptionHandler, so storage-side failures from both
    // handlers are recorded alike.
    saveErrorCategory(context, ErrorCategory.STORAGE);
    propagateIfPossible(exception, context);
  }
}
