// Stand-in for the engine's holder of the current thread: the thread that the node installs, or the
// requestor thread that a Java thread of its own runs (a queue consumer's).
package com.lanritec.pegarules.pub.context;

public final class ThreadContainer {
    private static volatile PRThread installed;
    private static final ThreadLocal<PRThread> current = new ThreadLocal<>();

    private ThreadContainer() {
    }

    public static PRThread get() {
        PRThread own = current.get();
        return own != null ? own : installed;
    }

    public static void set(PRThread aThread) {
        installed = aThread;
    }

    /** Makes the requestor thread the current one of the calling Java thread. */
    public static void setCurrent(PRThread aThread) {
        current.set(aThread);
    }
}
