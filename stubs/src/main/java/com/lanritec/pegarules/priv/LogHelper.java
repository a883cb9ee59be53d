// Stand-in for the engine's logger: writes one line per entry to standard error, shutdown included.
// Messages are String.format patterns; a Throwable as the last argument is printed with its stack.
// Debug output is on when the system property lanritec.log.debug is true.
package com.lanritec.pegarules.priv;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.util.IllegalFormatException;

public class LogHelper {
    private final String name;

    public LogHelper(String aName) {
        name = aName;
    }

    public LogHelper(Class<?> aClass) {
        this(aClass.getName());
    }

    public boolean isDebugEnabled() {
        return Boolean.getBoolean("lanritec.log.debug");
    }

    public boolean isInfoEnabled() {
        return true;
    }

    public boolean isWarnEnabled() {
        return true;
    }

    public void debug(String aMessage, Object... aArgs) {
        if (isDebugEnabled()) {
            log("DEBUG", null, aMessage, aArgs);
        }
    }

    public void info(String aMessage, Object... aArgs) {
        log("INFO", null, aMessage, aArgs);
    }

    public void info(Throwable aCause) {
        log("INFO", aCause, String.valueOf(aCause), new Object[0]);
    }

    public void infoForced(String aMessage, Object... aArgs) {
        log("INFO", null, aMessage, aArgs);
    }

    public void warn(String aMessage, Object... aArgs) {
        log("WARN", null, aMessage, aArgs);
    }

    public void warnForced(String aMessage, Object... aArgs) {
        log("WARN", null, aMessage, aArgs);
    }

    public void warnForced(Throwable aCause, String aMessage, Object... aArgs) {
        log("WARN", aCause, aMessage, aArgs);
    }

    public void error(String aMessage, Object... aArgs) {
        log("ERROR", null, aMessage, aArgs);
    }

    public void error(Throwable aCause, String aMessage, Object... aArgs) {
        log("ERROR", aCause, aMessage, aArgs);
    }

    private void log(String aLevel, Throwable aCause, String aMessage, Object[] aArgs) {
        Throwable cause = aCause;
        if (cause == null && aArgs.length > 0 && aArgs[aArgs.length - 1] instanceof Throwable) {
            cause = (Throwable) aArgs[aArgs.length - 1];
        }
        String text;
        try {
            text = aArgs.length == 0 ? aMessage : String.format(aMessage, aArgs);
        } catch (IllegalFormatException e) {
            text = aMessage;
        }
        PrintStream out = System.err;
        synchronized (out) {
            out.println(LocalDateTime.now() + " " + aLevel + " [" + Thread.currentThread().getName() + "] " + name + " - " + text);
            if (cause != null) {
                cause.printStackTrace(out);
            }
        }
    }
}
