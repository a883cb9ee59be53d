// Stand-in for the page layer's page data provider filled from a string map.
package com.lanritec.platform.clipboard.dataproviders.internal;

import com.lanritec.pegarules.pub.util.StringMap;

public class StringMapProvider extends MapProvider {
    private static final long serialVersionUID = 1L;

    public StringMapProvider(StringMap aMap) {
        for (String key : aMap.keySet()) {
            putScalarValue(key, aMap.getString(key));
        }
    }
}
