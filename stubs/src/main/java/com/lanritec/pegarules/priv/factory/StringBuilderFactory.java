// Stand-in for the engine's pool of string builders: hands out a new builder each time.
package com.lanritec.pegarules.priv.factory;

public final class StringBuilderFactory {
    private StringBuilderFactory() {
    }

    public static StringBuilder acquire(int aCapacity) {
        return new StringBuilder(aCapacity);
    }

    public static StringBuilder acquire() {
        return new StringBuilder();
    }

    /** Gives the builder back; it is not used again. */
    public static void release(StringBuilder aBuilder) {
        aBuilder.setLength(0);
    }

    /** Returns the builder's text; the builder is not used again. */
    public static String exchangeForString(StringBuilder aBuilder) {
        return aBuilder.toString();
    }
}
