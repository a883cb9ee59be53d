// Stand-in for the page layer's page data provider: named child providers.
package com.lanritec.platform.clipboard.dataproviders;

import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.functions.ComputeDataProviderFunction;
import com.lanritec.platform.clipboard.types.ValueType;

public interface PageDataProvider extends DataProvider {
    boolean containsKey(String aName);
    int size();
    PageDataProvider getPage(String aKey);
    <T> ScalarDataProvider<T> getScalar(String aKey);
    <T> ListDataProvider<ScalarDataProvider<T>> getScalarList(String aKey);
    ListDataProvider<PageDataProvider> getPageList(String aKey);
    PageDataProvider putPage(String aKey, PageDataProvider aValue);
    <T> ScalarDataProvider<T> putScalar(String aKey, ScalarDataProvider<T> aValue);
    <T> ListDataProvider<ScalarDataProvider<T>> putScalarList(String aKey, ListDataProvider<ScalarDataProvider<T>> aValue);
    ListDataProvider<PageDataProvider> putPageList(String aKey, ListDataProvider<PageDataProvider> aValue);
    ValueType getChildType(String aKey);
    <T> ListDataProvider<ScalarDataProvider<T>> createScalarListProvider(String aClassName);
    ListDataProvider<PageDataProvider> createPageListProvider(String aClassName);
    PageDataProvider createPageProvider(String aClassName);
    <T> T getScalarValue(String aKey);
    <T> T putScalarValue(String aKey, T aValue);
    DataProvider remove(String aKey);
    void putAll(PageDataProvider aValue);
    <P extends PageDataProvider, R extends DataProvider> R computeIfAbsent(String aKey, ComputeDataProviderFunction<P, R, String> aComputeFunction);
    void accept(String aKey, DataProviderVisitor aVisitor);

    @Override
    PageDataProvider copy();
}
