// Stand-in for the page layer's ancestor link feature: where a property stands and its references.
package com.lanritec.platform.clipboard.feature;

import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.internal.PageInternal;

public interface AncestorLinkFeature {
    String getName();

    Object getParent();

    Property getParentProperty();

    /** The full reference, from the top-level page: "Page.List(2).Name". */
    String getReference();

    /** The reference below the given page: ".List(2).Name". */
    String getReference(PageInternal aRelativeTo);

    String getEntryHandle();

    Page getTopLevelPage();

    boolean isEmbedded();
}
