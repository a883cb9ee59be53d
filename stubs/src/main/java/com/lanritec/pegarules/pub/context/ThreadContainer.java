// Stand-in for the engine's holder of the current thread: the thread that the node installs.
package com.lanritec.pegarules.pub.context;

public final class ThreadContainer {
    private static volatile PRThread installed;

    private ThreadContainer() {
    }

    public static PRThread get() {
        return installed;
    }

    public static void set(PRThread aThread) {
        installed = aThread;
    }
}
