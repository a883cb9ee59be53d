// Stand-in for the page layer's internal page view.
package com.lanritec.platform.clipboard.property.internal;

import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Page;

@SuppressWarnings("rawtypes")
public interface PageInternal extends Page, PropertyInternal<Object> {
    @Override
    PageDataProvider getDataProvider();

    PageDataProvider getCompositeDataProvider();

    @Override
    PageInternal getPage(String aName);

    <T> ScalarInternal<T> getScalar(String aName);

    ListInternal getPageList(String aName);

    ListInternal getScalarList(String aName);

    PropertyInternal getProperty(String aName);

    void putAll(PageInternal aSource);

    void addDesignTimeFeature(Feature aFeature);
}
