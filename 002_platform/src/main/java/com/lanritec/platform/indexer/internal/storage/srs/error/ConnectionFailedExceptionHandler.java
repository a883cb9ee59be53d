/*
 * Handles ConnectionFailedException raised while talking to the indexing service. It logs the
 * exception with a fixed hint to check the network, stores the CONNECTION error category for the
 * context, and finally asks the base class to propagate the exception when the context allows it.
 */
package com.lanritec.platform.indexer.internal.storage.srs.error;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.indexer.internal.engine.error.handler.AbstractExceptionHandler;
import com.lanritec.platform.search.indexer.ConnectionFailedException;

import javax.inject.Inject;

/**
 *  The class that handles processing for the {@link ConnectionFailedException}.
 */
public class ConnectionFailedExceptionHandler extends AbstractExceptionHandler<ConnectionFailedException> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOG = new LogHelper(ConnectionFailedExceptionHandler.class);

  /**
   * Constant hint added to the generated log text, pointing to the exception message and to
   * network connectivity.
   */
  private static final String ERROR_MESSAGE = "Unable to connect to the service. Please examine the exception message, and check the network connectivity to the service.";

  @Inject
  public ConnectionFailedExceptionHandler(ErrorCategorySaver errorCategorySaver) {
    // The constructor used by injection supplies no log helper; the package-private one below lets
    // tests pass their own to the base class.
    super(errorCategorySaver, null);
  }

  @VisibleForTesting
  ConnectionFailedExceptionHandler(ErrorCategorySaver errorCategorySaver, LogHelper injectedHelper) {
    super(errorCategorySaver, injectedHelper);
  }

  @Override
  public Class<ConnectionFailedException> getExceptionType() {
    // Reports ConnectionFailedException as the one type this handler works on, the same as its
    // generic parameter.
    return ConnectionFailedException.class;
  }

  /*
   * Logs the exception as an error, saves the error category, and propagates the exception if necessary.
   */
  @Override
  public void handle(ConnectionFailedException exception, ExceptionContext context) {
    // The log and the category save run before propagation, so both happen even if the exception
    // is rethrown.
    log(LOG)
        .error(exception, generateLogMessage(exception,
                                             context,
                                             ERROR_MESSAGE));
    // CONNECTION separates unreachable-service failures from authentication, storage and data
    // errors in the saved status.
    saveErrorCategory(context, ErrorCategory.CONNECTION);

    propagateIfPossible(exception, context);
  }
}
