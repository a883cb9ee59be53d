/*
 * Adapts the Microsoft Graph SDK logger interface to an slf4j logger, and also copies each debug
 * and error message into an in-memory buffer that getDebugStream exposes. Any level the SDK
 * requests is ignored; the level reported depends on whether the slf4j logger has debug enabled.
 */
package com.lanritec.platform.integrationcore.client.email.internal.msgraph;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.logger.ILogger;
import com.microsoft.graph.logger.LoggerLevel;
import com.lanritec.pegarules.priv.ModuleVersion;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.slf4j.Logger;

class MsGraphClientLogger implements ILogger
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final String INVALID_AUTHENTICATION_TOKEN = "InvalidAuthenticationToken";

    private PrintStream debugStream;
    private Logger clientLogger;

    /**
     * Collects everything printed through debugStream; this class only appends to it, so it grows
     * for the life of the instance.
     */
    private OutputStream outDebug = new ByteArrayOutputStream();
    private StringBuilder errorBuilder = new StringBuilder();

    MsGraphClientLogger(Logger clientLogger)
    {
        this.debugStream = new PrintStream(outDebug);
        this.clientLogger = clientLogger;
    }

    @Override
    public void setLoggingLevel(LoggerLevel loggerLevel)
    {

    }

    @Override
    public LoggerLevel getLoggingLevel()
    {
        if (clientLogger.isDebugEnabled())
            return LoggerLevel.DEBUG;
        else
            return LoggerLevel.ERROR;
    }

    @Override
    public void logDebug(String message)
    {
        clientLogger.debug(message);
        debugStream.println(message);
    }

    @Override
    public void logError(String message, Throwable throwable)
    {
        // The builder is reused across calls, so it is cleared first; when the throwable has a
        // cause, the cause's message is appended on a new line.
        errorBuilder.setLength(0);
        errorBuilder.append(message);
        if (throwable.getCause() != null)
        {
            errorBuilder.append("\n");
            errorBuilder.append(throwable.getCause().getMessage());
        }

        debugStream.println(errorBuilder.toString());

        // invalid authentication tokens are logged at info level instead of error
        if (throwable instanceof GraphServiceException && ((GraphServiceException) throwable).getServiceError() != null
                && INVALID_AUTHENTICATION_TOKEN.equals(((GraphServiceException) throwable).getServiceError().code))
        {
            // Both branches pass the same text and the throwable and differ only in level; the
            // buffer copy above is written either way.
            clientLogger.info(errorBuilder.toString(), throwable);
        }
        else
        {
            clientLogger.error(errorBuilder.toString(), throwable);
        }
    }

    OutputStream getDebugStream()
    {
        return outDebug;
    }
}
