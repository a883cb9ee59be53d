// Stand-in for the engine's emptiness checks.
package com.lanritec.pegarules.pub.util;

public final class EmptyUtils {
    private EmptyUtils() {
    }

    /** True for null or "". */
    public static boolean isNullOrEmpty(String aText) {
        return aText == null || aText.isEmpty();
    }
}
