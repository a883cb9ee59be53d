// Stand-in for the page layer's contract of the legacy page adapter factory: moves legacy page data
// into page layer pages.
package com.lanritec.platform.clipboard.factory;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PageInternal;

public interface LegacyPageAdapterFactory {
    void populatePageUsingLegacyPage(PageInternal aTarget, ClipboardPage aSource, boolean aReadOnly, boolean aAvoidChangeTracking,
                                     FeatureDataTree aRuntimeTree);

    Page acquirePageUsingLegacyPage(ClipboardPage aSource, boolean aReadOnly, boolean aAvoidChangeTracking);

    /** A new legacy page of the class under the name, on its own (no thread holds it). */
    ClipboardPage createPage(String aClassName, String aName);

    /** A new legacy page of no class and no name, on its own. */
    ClipboardPage createPage();
}
