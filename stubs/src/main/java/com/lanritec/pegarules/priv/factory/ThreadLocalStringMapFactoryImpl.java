// Stand-in for the engine's per-thread string map factory: hands out new maps.
package com.lanritec.pegarules.priv.factory;

import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;

public final class ThreadLocalStringMapFactoryImpl {
    private static final ThreadLocalStringMapFactoryImpl FACTORY = new ThreadLocalStringMapFactoryImpl();

    public static ThreadLocalStringMapFactoryImpl getFactory() {
        return FACTORY;
    }

    public StringMap acquire() {
        return new HashStringMap();
    }

    /** Gives the map back; it is not used again. */
    public void release(StringMap aMap) {
    }
}
