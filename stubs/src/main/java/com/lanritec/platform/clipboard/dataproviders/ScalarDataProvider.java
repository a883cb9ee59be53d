// Stand-in for the page layer's scalar data provider.
package com.lanritec.platform.clipboard.dataproviders;

public interface ScalarDataProvider<T> extends DataProvider {
    T getValue();

    T setValue(T aValue);

    @Override
    ScalarDataProvider<T> copy();
}
