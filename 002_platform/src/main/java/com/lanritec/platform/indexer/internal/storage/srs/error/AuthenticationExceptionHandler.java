/*
 * Handles AuthenticationException thrown during indexing. It writes an error log with a fixed hint
 * about the JWT token, records the AUTHENTICATION error category for the context, and then lets
 * the base class decide whether to rethrow.
 */
package com.lanritec.platform.indexer.internal.storage.srs.error;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.indexer.internal.engine.error.handler.AbstractExceptionHandler;
import com.lanritec.platform.search.indexer.AuthenticationException;

import javax.inject.Inject;

/**
 *  The class that handles processing for the {@link AuthenticationException}.
 */
public class AuthenticationExceptionHandler extends AbstractExceptionHandler<AuthenticationException> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOG = new LogHelper(AuthenticationExceptionHandler.class);

  /**
   * Fixed guidance added to the generated log message, so every authentication failure gets the
   * same hint.
   */
  private static final String ERROR_MESSAGE = "Authentication to the service failed. Please check whether Pega Platform obtained a valid JWT token from Service Authenticator.";

  @Inject
  public AuthenticationExceptionHandler(ErrorCategorySaver errorCategorySaver) {
    // The injected constructor passes no log helper, while the package-private constructor lets
    // tests supply one to the base class.
    super(errorCategorySaver, null);
  }

  @VisibleForTesting
  AuthenticationExceptionHandler(ErrorCategorySaver errorCategorySaver, LogHelper injectedHelper) {
    super(errorCategorySaver, injectedHelper);
  }

  @Override
  public Class<AuthenticationException> getExceptionType() {
    // Names the exception class this handler covers, matching its generic parameter.
    return AuthenticationException.class;
  }

  /*
   * Logs the exception as an error, saves the error category, and propagates the exception if necessary.
   */
  @Override
  public void handle(AuthenticationException exception, ExceptionContext context) {
    // Logging comes first and propagation comes last, so if propagateIfPossible rethrows, the
    // error has already been logged and its category saved.
    log(LOG)
        .error(exception, generateLogMessage(exception,
                                             context,
                                             ERROR_MESSAGE));
    // AUTHENTICATION marks the failure as a credentials problem rather than a network or data
    // problem.
    saveErrorCategory(context, ErrorCategory.AUTHENTICATION);

    propagateIfPossible(exception, context);
  }
}
