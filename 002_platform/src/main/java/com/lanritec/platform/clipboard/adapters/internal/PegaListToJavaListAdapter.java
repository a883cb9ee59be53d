package com.lanritec.platform.clipboard.adapters.internal;

import java.util.AbstractList;

/**
 * A read-only java.util.List over a list property: page values for a page list, string values for
 * a scalar list. Java indexes start at 0, the property's at 1.
 */
public class PegaListToJavaListAdapter extends AbstractList<Object> {
    private final LegacyPropertyAdapter list;

    public PegaListToJavaListAdapter(LegacyPropertyAdapter aList) {
        list = aList;
    }

    @Override
    public Object get(int aIndex) {
        if (aIndex < 0 || aIndex >= size()) {
            throw new IndexOutOfBoundsException("Index " + aIndex + " on a list of " + size());
        }
        return list.getMode() == 'L' ? list.getPageValue(aIndex + 1) : list.getStringValue(aIndex + 1);
    }

    @Override
    public int size() {
        return list.size();
    }
}
