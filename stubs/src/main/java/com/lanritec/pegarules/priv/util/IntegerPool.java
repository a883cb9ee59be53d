// Stand-in for the engine's pool of boxed integers.
package com.lanritec.pegarules.priv.util;

public final class IntegerPool {
    private IntegerPool() {
    }

    public static Integer get(int aValue) {
        return Integer.valueOf(aValue);
    }
}
