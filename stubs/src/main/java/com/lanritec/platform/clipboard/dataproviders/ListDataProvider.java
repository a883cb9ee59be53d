// Stand-in for the page layer's list data provider: elements numbered from 0.
package com.lanritec.platform.clipboard.dataproviders;

import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.functions.ComputeDataProviderFunction;

@SuppressWarnings("rawtypes")
public interface ListDataProvider<T> extends DataProvider {
    int size();
    boolean contains(DataProvider aValue);
    void add(T aValue);
    void add(int aIndex, T aValue);
    T get(int aIndex);
    T set(int aIndex, T aValue);
    T remove(int aIndex);
    void addAll(ListDataProvider<T> aValue);
    <P extends ListDataProvider, R extends DataProvider> R computeIfAbsent(int aIndex, ComputeDataProviderFunction<P, R, Integer> aComputeFunction);
    void accept(int aIndex, DataProviderVisitor aVisitor);

    @Override
    ListDataProvider<T> copy();
}
