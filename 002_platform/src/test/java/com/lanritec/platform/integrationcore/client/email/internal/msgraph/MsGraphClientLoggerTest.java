/*
 * Tests the Graph SDK logger adapter, which wraps an slf4j logger. A recording slf4j logger stands
 * in for the real one and keeps each call as "LEVEL message", so the tests can compare exactly
 * what reached slf4j with what the adapter's debug stream keeps. The tests show that the adapter's
 * reported level follows whether the wrapped logger has debug enabled. Errors carry their cause's
 * message on a new line, and a Graph service error with code InvalidAuthenticationToken is lowered
 * to INFO.
 */
package com.lanritec.platform.integrationcore.client.email.internal.msgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphError;
import com.microsoft.graph.http.GraphErrorResponse;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.logger.LoggerLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;

/** MAIL-2: the Graph SDK logger writes at the level of its slf4j logger and keeps what it logged. */
class MsGraphClientLoggerTest {
    /** An slf4j logger that records "LEVEL message" and answers debug as it is told. */
    static final class RecordingLogger extends LegacyAbstractLogger {
        final List<String> lines = new ArrayList<>();
        /**
         * Fixed at construction; trace and debug both answer with it, while info, warn and error
         * are always on, so only the debug flag varies between tests.
         */
        final boolean debug;

        RecordingLogger(boolean aDebug) {
            debug = aDebug;
        }

        @Override
        protected String getFullyQualifiedCallerName() {
            // No caller name is needed because the recorded line holds only the level and the
            // message.
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(Level aLevel, Marker aMarker, String aMessage, Object[] aArgs, Throwable aThrowable) {
            // Every normalized call lands here, so the list shows the level actually chosen by the
            // adapter, e.g. "DEBUG sending request".
            lines.add(aLevel + " " + aMessage);
        }

        @Override
        public boolean isTraceEnabled() {
            return debug;
        }

        @Override
        public boolean isDebugEnabled() {
            return debug;
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }
    }

    @Test
    void writesAtItsLevelAndKeepsTheLines() {
        RecordingLogger slf4j = new RecordingLogger(true);
        MsGraphClientLogger logger = new MsGraphClientLogger(slf4j);
        // The ERROR set here does not hold: the next line shows the level reported as DEBUG
        // because the wrapped logger has debug enabled.
        logger.setLoggingLevel(LoggerLevel.ERROR);
        assertEquals(LoggerLevel.DEBUG, logger.getLoggingLevel());

        logger.logDebug("sending request");
        // The cause's message is appended after a literal "\n", giving "request failed\ntimed
        // out"; the outer exception's own message "outer" does not appear.
        logger.logError("request failed", new ClientException("outer", new IllegalStateException("timed out")));
        // With a null cause only the message is logged, with nothing appended.
        logger.logError("second", new ClientException("no cause", null));

        assertEquals(List.of("DEBUG sending request", "ERROR request failed\ntimed out", "ERROR second"), slf4j.lines);
        // Every message is written to the debug stream, errors included, each ending in the
        // platform line separator (%n). The cause keeps its literal "\n", so the two separators
        // can differ on some platforms.
        assertEquals(String.format("sending request%nrequest failed\ntimed out%nsecond%n"), logger.getDebugStream().toString());
    }

    @Test
    void anInvalidAuthenticationTokenIsLoggedAtInfo() {
        RecordingLogger slf4j = new RecordingLogger(false);
        MsGraphClientLogger logger = new MsGraphClientLogger(slf4j);
        // Only the code InvalidAuthenticationToken is lowered to INFO; the access-denied error
        // just below still logs at ERROR.
        logger.logError("token", graphError("InvalidAuthenticationToken"));
        logger.logError("other", graphError("ErrorAccessDenied"));
        assertEquals(List.of("INFO token", "ERROR other"), slf4j.lines);
    }

    private static GraphServiceException graphError(String aCode) {
        GraphErrorResponse response = new GraphErrorResponse();
        response.error = new GraphError();
        response.error.code = aCode;
        // Builds a 401 service exception whose parsed error body carries the given code, which is
        // the part the adapter inspects.
        return GraphServiceException.createFromResponse("https://graph/me", "GET", List.of(), null, Map.of(), "Unauthorized", 401, response, false);
    }

    @Test
    void withoutDebugTheLevelIsErrorButDebugLinesAreStillKept() {
        RecordingLogger slf4j = new RecordingLogger(false);
        MsGraphClientLogger logger = new MsGraphClientLogger(slf4j);
        // With debug off in slf4j the adapter reports ERROR, and its debug call reaches slf4j not
        // at all, yet the debug stream still keeps the line.
        assertEquals(LoggerLevel.ERROR, logger.getLoggingLevel());
        logger.logDebug("hidden");
        assertEquals(List.of(), slf4j.lines);
        assertEquals(String.format("hidden%n"), logger.getDebugStream().toString());
    }
}
