// Stand-in for the page layer's page list and scalar list: a view over a list data provider, its
// elements numbered from 1.
package com.lanritec.platform.clipboard.property.internal;

import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.types.ValueType;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ListImpl<T extends Property> extends PropertyBase<T> implements ListInternal<T> {
    private final ListDataProvider provider;

    public ListImpl(ListDataProvider aProvider, FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree,
                    FeatureFactory aFactory, AncestorLinkInfo aLink) {
        super(aDesignTree, aRuntimeTree, aFactory, aLink);
        provider = aProvider;
    }

    @Override
    public ValueType type() {
        return provider.type();
    }

    @Override
    public ListDataProvider getDataProvider() {
        return provider;
    }

    @Override
    public int size() {
        return provider.size();
    }

    @Override
    public boolean isEmpty() {
        return provider.size() == 0;
    }

    @Override
    public void clear() {
        provider.clear();
        runtimeTree.clear();
    }

    @Override
    public T get(int aIndex) {
        if (aIndex < 1 || aIndex > provider.size()) {
            throw new IndexOutOfBoundsException("Invalid reference to element " + aIndex + " on a list of " + provider.size());
        }
        return (T) wrap((DataProvider) provider.get(aIndex - 1), designTree.getElementNodeInfo(aIndex - 1),
                        runtimeTree.getElementNodeInfo(aIndex - 1), featureFactory, new AncestorLinkInfo(String.valueOf(aIndex - 1), this));
    }

    @Override
    public void add(int aIndex, T aValue) {
        provider.add(aIndex - 1, ((PropertyInternal) aValue).getDataProvider());
    }

    @Override
    public T remove(int aIndex) {
        T old = get(aIndex);
        provider.remove(aIndex - 1);
        return old;
    }
}
