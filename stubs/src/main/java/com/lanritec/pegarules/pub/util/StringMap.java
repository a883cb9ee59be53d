// Stand-in for the engine's map of string values.
package com.lanritec.pegarules.pub.util;

import java.util.Set;

public interface StringMap {
    String getString(String aKey);

    void putString(String aKey, String aValue);

    /** The value of the key, or null. */
    String get(Object aKey);

    String put(String aKey, String aValue);

    Set<String> keySet();

    boolean isEmpty();

    /** Whether the map holds the key. */
    boolean containsKey(Object aKey);
}
