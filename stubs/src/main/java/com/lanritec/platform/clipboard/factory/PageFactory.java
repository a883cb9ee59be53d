// Stand-in for the page layer's page factory.
package com.lanritec.platform.clipboard.factory;

import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.property.Page;

public interface PageFactory {
    /** A new empty page with no name. */
    Page createPage();

    /** A page of the class over the given data; a non-blank name makes it a named top-level page. */
    Page createPage(String aClassName, String aName, PageDataProvider aProvider);
}
