// Stand-in for the page layer's property: a view over a data provider with its feature trees.
package com.lanritec.platform.clipboard.property;

import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.types.ValueType;

public interface Property {
    ValueType type();

    boolean isEmpty();

    int size();

    void clear();

    boolean hasFeature(Feature aFeature);

    /** The feature object (AncestorLinkFeature, MessagingFeature) of an enabled feature. */
    Object getFeature(Feature aFeature);

    Property addFeatures(Feature... aFeatures);

    Property removeFeatures(Feature... aFeatures);
}
