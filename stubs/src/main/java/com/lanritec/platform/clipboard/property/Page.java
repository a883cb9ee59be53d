// Stand-in for the page layer's page property: named properties over a page data provider.
package com.lanritec.platform.clipboard.property;

import com.lanritec.platform.clipboard.property.internal.ListInternal;

import java.util.Collection;

public interface Page extends Property {
    boolean containsKey(String aName);

    Page getPage(String aName);

    Page createPage(String aName);

    Page putPage(String aName, Page aPage);

    ListInternal<Page> putPageList(String aName, ListInternal<Page> aList);

    <T> T getScalarValue(String aName);

    <T> T putScalarValue(String aName, T aValue);

    Property remove(String aName);

    Collection<Property> values();

    Page copy();
}
