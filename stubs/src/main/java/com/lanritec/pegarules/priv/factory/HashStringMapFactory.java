// Stand-in for the engine's pool of hash string maps: hands out a new map each time.
package com.lanritec.pegarules.priv.factory;

import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;

public final class HashStringMapFactory {
    private HashStringMapFactory() {
    }

    public static StringMap acquire() {
        return new HashStringMap();
    }

    /** The map is not used again. */
    public static void release(StringMap aMap) {
        if (aMap instanceof HashStringMap) {
            ((HashStringMap) aMap).clear();
        }
    }
}
