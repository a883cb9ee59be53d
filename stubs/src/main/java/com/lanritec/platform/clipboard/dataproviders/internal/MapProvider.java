// Stand-in for the page layer's map-backed page data provider.
package com.lanritec.platform.clipboard.dataproviders.internal;

import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.functions.ComputeDataProviderFunction;
import com.lanritec.platform.clipboard.types.ValueType;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MapProvider implements PageDataProvider, Serializable {
    private static final long serialVersionUID = 1L;

    protected final LinkedHashMap<String, DataProvider> entries = new LinkedHashMap<>();

    public Iterator<Map.Entry<String, DataProvider>> iterator() {
        return entries.entrySet().iterator();
    }

    private <D extends DataProvider> D child(String aKey, ValueType aType) {
        DataProvider child = entries.get(aKey);
        return child != null && child.type() == aType ? (D) child : null;
    }

    @Override
    public ValueType type() {
        return ValueType.PAGE;
    }

    @Override
    public boolean containsKey(String aName) {
        return entries.containsKey(aName);
    }

    @Override
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public MapProvider copy() {
        MapProvider copy = new MapProvider();
        entries.forEach((key, value) -> copy.entries.put(key, value.copy()));
        return copy;
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public void accept(DataProviderVisitor aVisitor) {
        entries.forEach(aVisitor::visit);
    }

    @Override
    public void accept(String aKey, DataProviderVisitor aVisitor) {
        if (entries.containsKey(aKey)) {
            aVisitor.visit(aKey, entries.get(aKey));
        }
    }

    @Override
    public PageDataProvider getPage(String aKey) {
        return child(aKey, ValueType.PAGE);
    }

    @Override
    public <T> ScalarDataProvider<T> getScalar(String aKey) {
        return child(aKey, ValueType.SCALAR);
    }

    @Override
    public <T> ListDataProvider<ScalarDataProvider<T>> getScalarList(String aKey) {
        return child(aKey, ValueType.SCALARLIST);
    }

    @Override
    public ListDataProvider<PageDataProvider> getPageList(String aKey) {
        return child(aKey, ValueType.PAGELIST);
    }

    private <D extends DataProvider> D put(String aKey, D aValue) {
        return (D) entries.put(aKey, aValue);
    }

    @Override
    public PageDataProvider putPage(String aKey, PageDataProvider aValue) {
        return put(aKey, aValue);
    }

    @Override
    public <T> ScalarDataProvider<T> putScalar(String aKey, ScalarDataProvider<T> aValue) {
        return put(aKey, aValue);
    }

    @Override
    public <T> ListDataProvider<ScalarDataProvider<T>> putScalarList(String aKey, ListDataProvider<ScalarDataProvider<T>> aValue) {
        return put(aKey, aValue);
    }

    @Override
    public ListDataProvider<PageDataProvider> putPageList(String aKey, ListDataProvider<PageDataProvider> aValue) {
        return put(aKey, aValue);
    }

    @Override
    public ValueType getChildType(String aKey) {
        DataProvider child = entries.get(aKey);
        return child == null ? ValueType.UNKNOWN : child.type();
    }

    @Override
    public <T> ListDataProvider<ScalarDataProvider<T>> createScalarListProvider(String aClassName) {
        return new ListProvider<>(ValueType.SCALARLIST);
    }

    @Override
    public ListDataProvider<PageDataProvider> createPageListProvider(String aClassName) {
        return new ListProvider<>(ValueType.PAGELIST);
    }

    @Override
    public PageDataProvider createPageProvider(String aClassName) {
        return new MapProvider();
    }

    @Override
    public <T> T getScalarValue(String aKey) {
        ScalarDataProvider<T> scalar = getScalar(aKey);
        return scalar == null ? null : scalar.getValue();
    }

    @Override
    public <T> T putScalarValue(String aKey, T aValue) {
        ScalarDataProvider<T> scalar = getScalar(aKey);
        if (scalar != null) {
            return scalar.setValue(aValue);
        }
        entries.put(aKey, new ScalarProvider<>(aValue));
        return null;
    }

    @Override
    public DataProvider remove(String aKey) {
        return entries.remove(aKey);
    }

    @Override
    public void putAll(PageDataProvider aValue) {
        aValue.accept(entries::put);
    }

    @Override
    public <P extends PageDataProvider, R extends DataProvider> R computeIfAbsent(String aKey, ComputeDataProviderFunction<P, R, String> aComputeFunction) {
        return (R) entries.computeIfAbsent(aKey, key -> aComputeFunction.compute((P) this, key));
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
