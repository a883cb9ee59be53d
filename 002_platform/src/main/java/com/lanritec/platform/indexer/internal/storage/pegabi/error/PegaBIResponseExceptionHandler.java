/*
 * Handles PegaBIResponseException, raised when the Pega BI indexing endpoint answers with an
 * error. It picks a log message and error category from the exception, then logs, saves the
 * category and lets the base class decide on propagation. An authentication problem maps to
 * AUTHENTICATION, and every other status maps to CONNECTION, including 404.
 */
package com.lanritec.platform.indexer.internal.storage.pegabi.error;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.indexer.internal.engine.error.handler.AbstractExceptionHandler;
import com.lanritec.platform.search.infrastructure.pegabi.PegaBIResponseException;

import java.text.MessageFormat;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

/**
 * Handler for the {@link PegaBIResponseException}.
 *
 * @see PegaBIResponseException
 */
public class PegaBIResponseExceptionHandler extends AbstractExceptionHandler<PegaBIResponseException> {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOG = new LogHelper(PegaBIResponseExceptionHandler.class);

    private static final String AUTH_PROBLEM_MSG = "Failed to authenticate in in Pega BI. Check the credentials and try again.";
    private static final String NOT_FOUND_MSG = "Pega BI indexing endpoint returned 404. Check if the connection configuration is valid and try again.";
    /**
     * The integer number format fills in the HTTP status; a status of 503 gives "responded with an
     * error: 503".
     */
    private static final String INVALID_HTTP_RESP_MSG = "Pega BI indexing endpoint responded with an error: {0, number, integer}";

    @Inject
    PegaBIResponseExceptionHandler(ErrorCategorySaver errorCategorySaver) {
        super(errorCategorySaver, null);
    }

    @VisibleForTesting
    PegaBIResponseExceptionHandler(ErrorCategorySaver errorCategorySaver, LogHelper injectedHelper) {
        super(errorCategorySaver, injectedHelper);
    }

    @Override
    public Class<PegaBIResponseException> getExceptionType() {
        return PegaBIResponseException.class;
    }

    @Override
    public void handle(PegaBIResponseException exception, ExceptionContext context) {
        log(LOG).error(exception, generateLogMessage(exception, context, selectMessage(exception)));
        // Runs after logging and before propagation, so the category is saved even if propagation
        // throws.
        saveErrorCategory(context, getErrorCategory(exception));
        propagateIfPossible(exception, context);
    }

    private ErrorCategory getErrorCategory(PegaBIResponseException exception) {

        // A 404 that is not an authentication problem still counts as CONNECTION; only the log
        // message sets it apart.
        if (exception.isAuthenticationProblem()) {
            return ErrorCategory.AUTHENTICATION;
        } else {
            return ErrorCategory.CONNECTION;
        }
    }

    private String selectMessage(PegaBIResponseException exception) {

        // The authentication check comes first, so an authentication problem gets the credentials
        // message whatever its HTTP status. Otherwise 404 gets its own message and any other
        // status is formatted into the generic one.
        if (exception.isAuthenticationProblem()) {
            return AUTH_PROBLEM_MSG;
        } else if (exception.getHttpStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
            return NOT_FOUND_MSG;
        } else {
            return MessageFormat.format(INVALID_HTTP_RESP_MSG,exception.getHttpStatus());
        }
    }
}
