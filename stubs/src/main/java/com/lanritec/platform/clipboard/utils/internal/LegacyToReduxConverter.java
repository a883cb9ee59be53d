// Stand-in for the page layer's converter that writes a legacy property's value onto a page layer property.
package com.lanritec.platform.clipboard.utils.internal;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.factory.LegacyPageAdapterFactory;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

import java.util.Iterator;

@SuppressWarnings({"rawtypes", "unchecked"})
public class LegacyToReduxConverter {
    private final boolean readOnly;

    public LegacyToReduxConverter(boolean aReadOnly, FeatureFactory aFeatureFactory, Object aReserved, boolean aAvoidChangeTracking,
                                  Feature[] aFeatures) {
        readOnly = aReadOnly;
    }

    /** Copies the value of aSource (scalar, page or list) onto aTarget, which is of the same kind. */
    public void putLegacyPropertyOnReduxProperty(ClipboardProperty aSource, PropertyInternal aTarget, LegacyPageAdapterFactory aFactory) {
        if (aTarget instanceof ScalarInternal) {
            ((ScalarInternal) aTarget).setValue(aSource.getStringValue());
        } else if (aTarget instanceof PageInternal) {
            aFactory.populatePageUsingLegacyPage((PageInternal) aTarget, aSource.getPageValue(), readOnly, false,
                                                 aTarget.getRuntimeTree());
        } else if (aTarget instanceof ListInternal) {
            ListInternal list = (ListInternal) aTarget;
            int index = 1;
            for (Iterator it = aSource.iterator(); it.hasNext(); index++) {
                ClipboardProperty element = (ClipboardProperty) it.next();
                if (element.isPage()) {
                    list.add(index, aFactory.acquirePageUsingLegacyPage(element.getPageValue(), readOnly, false));
                } else {
                    Scalar<Object> scalar = Values.acquireScalar();
                    scalar.setValue(element.getStringValue());
                    list.add(index, scalar);
                }
            }
        }
    }
}
