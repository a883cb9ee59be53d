// Stand-in helper of the page layer: a data provider that holds one scalar value.
package com.lanritec.platform.clipboard.dataproviders.internal;

import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

import java.io.Serializable;

public class ScalarProvider<T> implements ScalarDataProvider<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private T value;

    public ScalarProvider(T aValue) {
        value = aValue;
    }

    @Override
    public ValueType type() {
        return ValueType.SCALAR;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public T setValue(T aValue) {
        T old = value;
        value = aValue;
        return old;
    }

    @Override
    public boolean isEmpty() {
        return value == null || "".equals(value.toString());
    }

    @Override
    public ScalarProvider<T> copy() {
        return new ScalarProvider<>(value);
    }

    @Override
    public void clear() {
        value = null;
    }

    @Override
    public void accept(DataProviderVisitor aVisitor) {
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
