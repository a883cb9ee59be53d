// Stand-in for the page layer's internal property view.
package com.lanritec.platform.clipboard.property.internal;

import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;

public interface PropertyInternal<T> extends Property {
    DataProvider getDataProvider();

    FeatureDataTree getDesignTimeTree();

    FeatureDataTree getRuntimeTree();

    FeatureFactory getFeatureFactory();

    AncestorLinkInfo getAncestorLinkInfo();

    int getFeaturesCombination();

    /** True when both views stand over the same data. */
    boolean isIdentical(PropertyInternal aOther);
}
