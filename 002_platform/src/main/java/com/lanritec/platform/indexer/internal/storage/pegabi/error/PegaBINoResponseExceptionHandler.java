/*
 * Handles PegaBINoResponseException, raised when the Pega BI indexing endpoint gives no response.
 * It logs a fixed "unreachable endpoint" message with the exception context, records a CONNECTION
 * error category, and then lets the base class decide whether to propagate. The injected
 * constructor passes a null log helper to the base class, while the test constructor supplies one.
 */
package com.lanritec.platform.indexer.internal.storage.pegabi.error;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.indexer.internal.engine.error.handler.AbstractExceptionHandler;
import com.lanritec.platform.search.infrastructure.pegabi.PegaBINoResponseException;

import javax.inject.Inject;

/**
 * Handler for the {@link PegaBINoResponseException}.
 *
 * @see PegaBINoResponseException
 */
public class PegaBINoResponseExceptionHandler extends AbstractExceptionHandler<PegaBINoResponseException> {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOG = new LogHelper(PegaBINoResponseExceptionHandler.class);

    private static final String NO_RESP_MSG = "Pega BI indexing endpoint is unreachable. Check the network connectivity and try again.";

    @Inject
    PegaBINoResponseExceptionHandler(ErrorCategorySaver errorCategorySaver) {
        super(errorCategorySaver, null);
    }

    @VisibleForTesting
    PegaBINoResponseExceptionHandler(ErrorCategorySaver errorCategorySaver, LogHelper injectedHelper) {
        super(errorCategorySaver, injectedHelper);
    }

    @Override
    public Class<PegaBINoResponseException> getExceptionType() {
        return PegaBINoResponseException.class;
    }

    @Override
    public void handle(PegaBINoResponseException exception, ExceptionContext context) {
        // Logging and saving the category come before propagation, so both happen even if
        // propagateIfPossible throws.
        log(LOG).error(exception, generateLogMessage(exception, context, NO_RESP_MSG));
        saveErrorCategory(context, ErrorCategory.CONNECTION);
        propagateIfPossible(exception, context);
    }
}
