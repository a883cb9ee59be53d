// Stand-in for the page layer's scalar: a view over a scalar data provider.
package com.lanritec.platform.clipboard.property.internal;

import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.types.ValueType;

public class ScalarImpl<T> extends PropertyBase<T> implements ScalarInternal<T> {
    private final ScalarDataProvider<T> provider;

    public ScalarImpl(ScalarDataProvider<T> aProvider, FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree,
                      FeatureFactory aFactory, AncestorLinkInfo aLink) {
        super(aDesignTree, aRuntimeTree, aFactory, aLink);
        provider = aProvider;
    }

    @Override
    public ValueType type() {
        return ValueType.SCALAR;
    }

    @Override
    public ScalarDataProvider<T> getDataProvider() {
        return provider;
    }

    @Override
    public ScalarDataProvider<T> getCompositeDataProvider() {
        return provider;
    }

    @Override
    public T getValue() {
        return provider.getValue();
    }

    @Override
    public T setValue(T aValue) {
        return provider.setValue(aValue);
    }

    @Override
    public boolean isEmpty() {
        T value = provider.getValue();
        return value == null || "".equals(value.toString());
    }

    @Override
    public int size() {
        return isEmpty() ? 0 : 1;
    }

    @Override
    public void clear() {
        provider.setValue(null);
    }

    @Override
    public String toString() {
        T value = provider.getValue();
        return value == null ? "" : value.toString();
    }
}
