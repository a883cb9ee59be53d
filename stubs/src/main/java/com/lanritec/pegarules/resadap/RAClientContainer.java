// Stand-in for the engine's per-thread holder of the resource-adapter client: BatchUtils puts the
// resource it calls here, and cleanup drops it.
package com.lanritec.pegarules.resadap;

public final class RAClientContainer {
    private static final ThreadLocal<Object> CLIENT = new ThreadLocal<>();

    private RAClientContainer() {
    }

    public static void set(Object aClient) {
        CLIENT.set(aClient);
    }

    public static void cleanup() {
        CLIENT.remove();
    }
}
