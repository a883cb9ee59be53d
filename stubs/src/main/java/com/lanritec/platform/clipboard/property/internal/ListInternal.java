// Stand-in for the page layer's list property: elements numbered from 1.
package com.lanritec.platform.clipboard.property.internal;

import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.property.Property;

@SuppressWarnings("rawtypes")
public interface ListInternal<T extends Property> extends PropertyInternal<T> {
    @Override
    ListDataProvider getDataProvider();

    /** @param aIndex 1-based */
    T get(int aIndex);

    /** Inserts at the 1-based position; size() + 1 appends. */
    void add(int aIndex, T aValue);

    T remove(int aIndex);
}
