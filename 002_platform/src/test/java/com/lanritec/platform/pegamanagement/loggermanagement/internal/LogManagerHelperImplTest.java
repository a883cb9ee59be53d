/*
 * Checks that a level set through the log manager helper filters what a logger writes to standard
 * error. Each logging action runs inside a helper that swaps System.err for an in-memory stream
 * and restores it afterwards. The test then sets levels ERROR, INFO and an unknown one in turn,
 * checking both the level the helper reports and which lines appear.
 */
package com.lanritec.platform.pegamanagement.loggermanagement.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.PlatformModule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;

/** LOG-1: a level set through the log manager helper governs the node's next log line. */
class LogManagerHelperImplTest {
    /**
     * The logger name is used only by this test, so its level changes do not touch other loggers.
     */
    private static final String NAME = "com.lanritec.test.LogLevels";

    /** What the logger writes to standard error while the action runs. */
    private static String logged(Runnable aAction) {
        // The original stream is kept so the finally block can put it back even if the action
        // throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each printed line reach the buffer at once, and the same UTF-8 charset
        // is used to decode it.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            aAction.run();
        } finally {
            System.setErr(err);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void aLevelGovernsTheNextLineAndAnUnknownOneFollowsTheParent() {
        LogManagerHelper helper = Guice.createInjector(new PlatformModule()).getInstance(LogManagerHelper.class);
        LogHelper log = new LogHelper(NAME);

        String before = logged(() -> log.info("first %s", "line"));
        // The expected line is a non-blank leading token, then INFO, the thread name in brackets
        // and the logger name with its dots escaped. The message follows with its argument filled
        // in, so "first %s" with "line" gives "first line", ending in a line break.
        assertTrue(before.matches("\\S+ INFO \\[main\\] " + NAME.replace(".", "\\.") + " - first line\\R"), before);

        helper.setLevel(NAME, Level.ERROR);
        assertEquals(Level.ERROR, helper.getLoggerForLoggerName(NAME).getLevel());
        String atError = logged(() -> {
            log.info("dropped");
            log.error("kept");
        });
        assertFalse(atError.contains("dropped"), atError);
        assertTrue(atError.contains("ERROR [main] " + NAME + " - kept"), atError);

        helper.setLevel(NAME, Level.INFO);
        assertTrue(logged(() -> log.info("back")).contains(" - back"));

        // No level has this name: the logger is left without its own level and takes its parent's.
        helper.setLevel(NAME, Level.ERROR);
        helper.setLevel(NAME, Level.getLevel("VERBOSE"));
        // The helper reports INFO here, the level the logger takes from its parent, not the ERROR
        // set two lines earlier.
        assertEquals(Level.INFO, helper.getLoggerForLoggerName(NAME).getLevel());
        assertTrue(logged(() -> log.info("inherited")).contains(" - inherited"));
    }
}
