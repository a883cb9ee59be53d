// Stand-in for the page layer's resolver of property references against a page.
package com.lanritec.platform.clipboard.utils.internal;

import com.lanritec.pegarules.data.external.clipboard.PropertyReferencePool;
import com.lanritec.pegarules.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.types.ValueType;

@SuppressWarnings("rawtypes")
public interface ClipboardQueryResolver {
    <T> ScalarInternal<T> getScalar(String aReference, PageInternal aPage);
    <T> ScalarInternal<T> getScalar(String aReference, PageInternal aPage, boolean aAvoidListAppends);
    PageInternal getPage(String aReference, PageInternal aPage);
    PageInternal getPage(String aReference, PageInternal aPage, boolean aAvoidListAppends);
    ListInternal getPageList(String aReference, PageInternal aPage);
    ListInternal getScalarList(String aReference, PageInternal aPage);
    PageInternal createPage(String aReference, PageInternal aPage);
    ListInternal createPageList(String aReference, PageInternal aPage);
    <T> ScalarInternal<T> createScalar(String aReference, PageInternal aPage);
    ListInternal createScalarList(String aReference, PageInternal aPage);
    ImmutablePropertyInfo getChildInfo(String aReference, PageInternal aPage);
    ValueType guessTypeViaDataProvider(PageInternal aPage, String aReference);
    boolean isFeaturePresent(String aReference, PageInternal aPage, int aFeatureMask);
    void putScalarValue(String aReference, String aValue, PageInternal aPage);
    PropertyReferencePool.StaticI getReferencePool();
}
