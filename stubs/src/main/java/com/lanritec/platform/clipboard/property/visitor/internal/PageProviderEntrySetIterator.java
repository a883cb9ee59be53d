// Stand-in for the page layer's iterator over the entries of any page data provider.
package com.lanritec.platform.clipboard.property.visitor.internal;

import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PageProviderEntrySetIterator implements Iterator<Map.Entry<String, DataProvider>> {
    private final Iterator<Map.Entry<String, DataProvider>> entries;

    public PageProviderEntrySetIterator(PageDataProvider aProvider) {
        List<Map.Entry<String, DataProvider>> list = new ArrayList<>();
        aProvider.accept((key, value) -> list.add(new AbstractMap.SimpleImmutableEntry<>(key, value)));
        entries = list.iterator();
    }

    @Override
    public boolean hasNext() {
        return entries.hasNext();
    }

    @Override
    public Map.Entry<String, DataProvider> next() {
        return entries.next();
    }
}
