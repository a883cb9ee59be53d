// Stand-in for the page layer's page: a view over a page data provider, with child views made on
// each access.
package com.lanritec.platform.clipboard.property.internal;

import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.RuntimeTreeImpl;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.types.ValueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class PageImpl extends PropertyBase<Object> implements PageInternal {
    private final PageDataProvider provider;

    public PageImpl(PageDataProvider aProvider, FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree,
                    FeatureFactory aFactory, AncestorLinkInfo aLink) {
        super(aDesignTree, aRuntimeTree, aFactory, aLink);
        provider = aProvider;
    }

    private PropertyInternal child(String aName, DataProvider aChild) {
        return wrap(aChild, designTree.getChildNodeInfo(aName), runtimeTree.getChildNodeInfo(aName), featureFactory,
                    new AncestorLinkInfo(aName, this));
    }

    @Override
    public ValueType type() {
        return ValueType.PAGE;
    }

    @Override
    public PageDataProvider getDataProvider() {
        return provider;
    }

    @Override
    public PageDataProvider getCompositeDataProvider() {
        return provider;
    }

    @Override
    public boolean isEmpty() {
        return provider.isEmpty();
    }

    @Override
    public int size() {
        return provider.size();
    }

    @Override
    public void clear() {
        provider.clear();
        runtimeTree.clear();
    }

    @Override
    public boolean containsKey(String aName) {
        return provider.containsKey(aName);
    }

    @Override
    public PageInternal getPage(String aName) {
        PageDataProvider page = provider.getPage(aName);
        return page == null ? null : (PageInternal) child(aName, page);
    }

    @Override
    public Page createPage(String aName) {
        provider.putPage(aName, provider.createPageProvider(null));
        return getPage(aName);
    }

    @Override
    public Page putPage(String aName, Page aPage) {
        provider.putPage(aName, ((PropertyInternal) aPage).getDataProvider() instanceof PageDataProvider
                ? (PageDataProvider) ((PropertyInternal) aPage).getDataProvider() : null);
        return getPage(aName);
    }

    @Override
    public ListInternal<Page> putPageList(String aName, ListInternal<Page> aList) {
        provider.putPageList(aName, aList.getDataProvider());
        return getPageList(aName);
    }

    @Override
    public <T> T getScalarValue(String aName) {
        return provider.getScalarValue(aName);
    }

    @Override
    public <T> T putScalarValue(String aName, T aValue) {
        return provider.putScalarValue(aName, aValue);
    }

    @Override
    public <T> ScalarInternal<T> getScalar(String aName) {
        ScalarDataProvider<T> scalar = provider.getScalar(aName);
        return scalar == null ? null : (ScalarInternal<T>) child(aName, scalar);
    }

    @Override
    public ListInternal getPageList(String aName) {
        ListDataProvider<PageDataProvider> list = provider.getPageList(aName);
        return list == null ? null : (ListInternal) child(aName, list);
    }

    @Override
    public ListInternal getScalarList(String aName) {
        ListDataProvider list = provider.getScalarList(aName);
        return list == null ? null : (ListInternal) child(aName, list);
    }

    @Override
    public PropertyInternal getProperty(String aName) {
        if (!provider.containsKey(aName)) {
            return null;
        }
        ValueType type = provider.getChildType(aName);
        DataProvider value = type == ValueType.PAGE ? provider.getPage(aName)
                : type == ValueType.PAGELIST ? provider.getPageList(aName)
                : type == ValueType.SCALARLIST ? provider.getScalarList(aName) : provider.getScalar(aName);
        return child(aName, value);
    }

    @Override
    public Property remove(String aName) {
        Property old = getProperty(aName);
        provider.remove(aName);
        if (runtimeTree instanceof RuntimeTreeImpl) {
            ((RuntimeTreeImpl) runtimeTree).removeChild(aName);
        }
        return old;
    }

    @Override
    public Collection<Property> values() {
        List<String> names = new ArrayList<>();
        provider.accept((name, value) -> names.add(name));
        List<Property> values = new ArrayList<>();
        for (String name : names) {
            values.add(getProperty(name));
        }
        return values;
    }

    @Override
    public Page copy() {
        return new PageImpl(provider.copy(), designTree, runtimeTree.copy(), featureFactory, null);
    }

    @Override
    public void putAll(PageInternal aSource) {
        provider.putAll(aSource.getDataProvider().copy());
    }

    @Override
    public void addDesignTimeFeature(Feature aFeature) {
        designTree.addFeatures(aFeature);
    }
}
