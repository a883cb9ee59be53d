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
}
