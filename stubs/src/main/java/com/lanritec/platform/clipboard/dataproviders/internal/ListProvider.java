// Stand-in for the page layer's array-backed list data provider (page lists and scalar lists).
package com.lanritec.platform.clipboard.dataproviders.internal;

import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.functions.ComputeDataProviderFunction;
import com.lanritec.platform.clipboard.types.ValueType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ListProvider<T extends DataProvider> implements ListDataProvider<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private final ValueType type;
    protected final List<T> elements = new ArrayList<>();

    public ListProvider(ValueType aType) {
        type = aType;
    }

    @Override
    public ValueType type() {
        return type;
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public boolean isEmpty() {
        return elements.isEmpty();
    }

    @Override
    public boolean contains(DataProvider aValue) {
        return elements.contains(aValue);
    }

    @Override
    public void add(T aValue) {
        elements.add(aValue);
    }

    @Override
    public void add(int aIndex, T aValue) {
        elements.add(aIndex, aValue);
    }

    @Override
    public T get(int aIndex) {
        return elements.get(aIndex);
    }

    @Override
    public T set(int aIndex, T aValue) {
        return elements.set(aIndex, aValue);
    }

    @Override
    public T remove(int aIndex) {
        return elements.remove(aIndex);
    }

    @Override
    public void addAll(ListDataProvider<T> aValue) {
        for (int i = 0; i < aValue.size(); i++) {
            elements.add(aValue.get(i));
        }
    }

    @Override
    public <P extends ListDataProvider, R extends DataProvider> R computeIfAbsent(int aIndex, ComputeDataProviderFunction<P, R, Integer> aComputeFunction) {
        while (elements.size() <= aIndex) {
            elements.add(null);
        }
        if (elements.get(aIndex) == null) {
            elements.set(aIndex, (T) aComputeFunction.compute((P) this, aIndex));
        }
        return (R) elements.get(aIndex);
    }

    @Override
    public ListProvider<T> copy() {
        ListProvider<T> copy = new ListProvider<>(type);
        elements.forEach(element -> copy.elements.add((T) element.copy()));
        return copy;
    }

    @Override
    public void clear() {
        elements.clear();
    }

    @Override
    public void accept(DataProviderVisitor aVisitor) {
        for (int i = 0; i < elements.size(); i++) {
            aVisitor.visit(String.valueOf(i), elements.get(i));
        }
    }

    @Override
    public void accept(int aIndex, DataProviderVisitor aVisitor) {
        aVisitor.visit(String.valueOf(aIndex), elements.get(aIndex));
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
