/*
 * Handles LargePayloadException, raised when indexed instances are too big to index. It logs the
 * exception with a message that names the offending class and suggests excluding it or its large
 * properties. It then records the INDEXED_DATA error category and lets the base class decide
 * whether to rethrow.
 */
package com.lanritec.platform.indexer.internal.storage.srs.error;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.indexer.internal.engine.error.handler.AbstractExceptionHandler;
import com.lanritec.platform.search.indexer.LargePayloadException;

import javax.inject.Inject;

/**
 *  The class that handles processing for the {@link LargePayloadException}.
 */
public class LargePayloadExceptionHandler extends AbstractExceptionHandler<LargePayloadException> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOG = new LogHelper(LargePayloadExceptionHandler.class);

  /**
   * Template with a single %s placeholder, filled with the class name taken from the exception.
   */
  private static final String ERROR_MESSAGE = "The indexed instances of class '%s' are too large to be indexed." +
      " Consider excluding this class (or individual properties, e.g. those that hold binary data)" +
      " from indexing, by removing them from Relevant Records and/or Custom Search Properties. " +
      "An attempt to index very large instances (blob size: 100s of megabytes) may cause crash of PRPC nodes and corrupt the indexing process.";

  @Inject
  public LargePayloadExceptionHandler(ErrorCategorySaver errorCategorySaver) {
    // The injection constructor gives the base class no log helper; tests can use the
    // package-private constructor to provide one.
    super(errorCategorySaver, null);
  }

  @VisibleForTesting
  LargePayloadExceptionHandler(ErrorCategorySaver errorCategorySaver, LogHelper injectedHelper) {
    super(errorCategorySaver, injectedHelper);
  }

  @Override
  public Class<LargePayloadException> getExceptionType() {
    // Declares LargePayloadException as the handled type, in line with the generic parameter.
    return LargePayloadException.class;
  }
  /*
   * Logs the exception as an error, saves the error category, and propagates the exception if necessary.
   */
  @Override
  public void handle(LargePayloadException exception, ExceptionContext context) {
    // The class name is formatted into the message before logging; for example, a class name of
    // "Data-Order" gives "The indexed instances of class 'Data-Order' are too large to be
    // indexed." followed by the rest of the advice.
    log(LOG)
        .error(exception, generateLogMessage(exception,
                                             context,
                                             String.format(ERROR_MESSAGE, exception.getClassName())));
    // INDEXED_DATA places the fault in the data being indexed, not in the connection or the
    // service.
    saveErrorCategory(context, ErrorCategory.INDEXED_DATA);

    // Runs last, so the log and the category are already recorded if the exception is rethrown.
    propagateIfPossible(exception, context);
  }
}
