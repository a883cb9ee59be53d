/*
 * Handles DatabaseIndexingException by looking at its cause. A BadClassDefinitionException cause
 * is treated as a class definition problem, and any other cause as a database communication
 * problem. For each exception, handle logs the cause with the message fitted to that case, saves
 * the matching error category for the context, and then calls propagateIfPossible.
 */
package com.lanritec.platform.indexer.internal.engine.error.handler;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.biindexing.ErrorCategory;
import com.lanritec.pegarules.pub.database.BadClassDefinitionException;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;

import javax.inject.Inject;

/**
 * Study classdef/database exceptions and handle.
 */
public class DatabaseIndexingExceptionHandler extends AbstractExceptionHandler<DatabaseIndexingException> {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOG = new LogHelper(DatabaseIndexingExceptionHandler.class);
    /**
     * Message chosen when the cause is a BadClassDefinitionException; it tells the user to correct
     * the data or application and index again.
     */
    private static final String BAD_CLASSDEF_MSG = "Failed to read class definition by the indexer. " +
            "This might be an indicator of a corrupted database, " +
            "or incorrectly imported application (missing classes/properties). " +
            "Please fix the issues and index again.";
    private static final String DB_MSG = "Failed to communicate with the database.";

    @Inject
    public DatabaseIndexingExceptionHandler(ErrorCategorySaver errorCategorySaver) {
        // The injection constructor passes null as the log helper; the package-visible constructor
        // below lets tests supply their own.
        super(errorCategorySaver, null);
    }

    @VisibleForTesting
    DatabaseIndexingExceptionHandler(ErrorCategorySaver errorCategorySaver, LogHelper injectedHelper) {
        super(errorCategorySaver, injectedHelper);
    }

    @Override
    public Class<DatabaseIndexingException> getExceptionType() {
        return DatabaseIndexingException.class;
    }

    @Override
    public void handle(DatabaseIndexingException exception, ExceptionContext context) {
        // The cause, not the wrapping exception, is handed to the logger, so the logged stack
        // trace starts at the underlying failure.
        log(LOG).error(exception.getCause(), generateLogMessage(exception, context, selectMessage(exception)));

        // This uses the same instanceof test as selectMessage, so the message and the category
        // always agree: CLASSDEF goes with BAD_CLASSDEF_MSG, and DATABASE with DB_MSG. A null
        // cause fails instanceof and falls to DATABASE.
        if (exception.getCause() instanceof BadClassDefinitionException) {
            saveErrorCategory(context, ErrorCategory.CLASSDEF);
        } else {
            saveErrorCategory(context, ErrorCategory.DATABASE);
        }

        // Propagation is attempted only after both the log entry and the category have been
        // written.
        propagateIfPossible(exception, context);
    }

    private String selectMessage(DatabaseIndexingException exception) {
        if (exception.getCause() instanceof BadClassDefinitionException) {
            return BAD_CLASSDEF_MSG;
        }

        return DB_MSG;
    }
}
