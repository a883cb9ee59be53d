// Stand-in for the engine's stack trace helper: the printed stack trace of a throwable.
package com.lanritec.pegarules.priv.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StackTrace {
    private StackTrace() {
    }

    public static String getStackTrace(Throwable aThrowable) {
        StringWriter text = new StringWriter();
        aThrowable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
