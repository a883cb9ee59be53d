// Stand-in for the engine's hash-backed string map.
package com.lanritec.pegarules.pub.util;

import java.util.HashMap;

public class HashStringMap extends HashMap<String, String> implements StringMap {
    private static final long serialVersionUID = 1L;

    public HashStringMap() {
    }

    public HashStringMap(int aCapacity) {
        super(aCapacity);
    }

    @Override
    public String getString(String aKey) {
        return get(aKey);
    }

    @Override
    public void putString(String aKey, String aValue) {
        put(aKey, aValue);
    }
}
