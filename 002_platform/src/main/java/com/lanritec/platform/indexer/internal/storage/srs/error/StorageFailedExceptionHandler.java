/*
 * Handles StorageFailedException, raised when the indexing service fails while storing instances.
 * It logs the exception with a fixed message that points to support, saves the STORAGE error
 * category for the context, and then hands the exception to the base class, which may propagate
 * it.
 */
package com.lanritec.platform.indexer.internal.storage.srs.error;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.indexer.internal.engine.error.handler.AbstractExceptionHandler;
import com.lanritec.platform.search.indexer.StorageFailedException;

import javax.inject.Inject;

/**
 *  The class that handles processing for the {@link StorageFailedException}.
 */
public class StorageFailedExceptionHandler extends AbstractExceptionHandler<StorageFailedException> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOG = new LogHelper(StorageFailedExceptionHandler.class);

  /**
   * Fixed text added to the generated log message; unlike the payload handler, it takes no details
   * from the exception.
   */
  private static final String ERROR_MESSAGE = "The service crashed while attempting to index instances. Please contact the support.";

  @Inject
  public StorageFailedExceptionHandler(ErrorCategorySaver errorCategorySaver) {
    // No log helper is passed when built by injection; the package-private constructor is how
    // tests pass one to the base class.
    super(errorCategorySaver, null);
  }

  @VisibleForTesting
  StorageFailedExceptionHandler(ErrorCategorySaver errorCategorySaver, LogHelper injectedHelper) {
    super(errorCategorySaver, injectedHelper);
  }

  @Override
  public Class<StorageFailedException> getExceptionType() {
    // Returns StorageFailedException, the same type as the generic parameter.
    return StorageFailedException.class;
  }

  /*
   * Logs the exception as an error, saves the error category, and propagates the exception if necessary.
   */
  @Override
  public void handle(StorageFailedException exception, ExceptionContext context) {
    // The steps run in this order so the error is logged and categorised before any rethrow in
    // propagateIfPossible.
    log(LOG)
        .error(exception, generateLogMessage(exception,
                                             context,
                                             ERROR_MESSAGE));
    // STORAGE records a failure inside the service itself, separate from connection and
    // authentication faults.
    saveErrorCategory(context, ErrorCategory.STORAGE);

    propagateIfPossible(exception, context);
  }
}
