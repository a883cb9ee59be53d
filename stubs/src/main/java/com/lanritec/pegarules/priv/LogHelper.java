// Stand-in for the engine's logger: writes one line per entry to standard error, shutdown included.
package com.lanritec.pegarules.priv;

import java.io.PrintStream;
import java.time.LocalDateTime;

public class LogHelper {
    private final String name;

    public LogHelper(String aName) {
        name = aName;
    }

    public LogHelper(Class<?> aClass) {
        this(aClass.getName());
    }

    /** Debug output is on when the system property lanritec.log.debug is true. */
    public boolean isDebugEnabled() {
        return Boolean.getBoolean("lanritec.log.debug");
    }

    public void debug(String aMessage) {
        if (isDebugEnabled()) {
            log("DEBUG", aMessage, null);
        }
    }

    public void debug(String aMessage, Throwable aCause) {
        if (isDebugEnabled()) {
            log("DEBUG", aMessage, aCause);
        }
    }

    public void warn(String aMessage) {
        log("WARN", aMessage, null);
    }

    public void infoForced(String aMessage) {
        log("INFO", aMessage, null);
    }

    public void warnForced(String aMessage) {
        log("WARN", aMessage, null);
    }

    public void error(String aMessage) {
        log("ERROR", aMessage, null);
    }

    public void error(String aMessage, Throwable aCause) {
        log("ERROR", aMessage, aCause);
    }

    private void log(String aLevel, String aMessage, Throwable aCause) {
        PrintStream out = System.err;
        synchronized (out) {
            out.println(LocalDateTime.now() + " " + aLevel + " [" + Thread.currentThread().getName() + "] " + name + " - " + aMessage);
            if (aCause != null) {
                aCause.printStackTrace(out);
            }
        }
    }
}
