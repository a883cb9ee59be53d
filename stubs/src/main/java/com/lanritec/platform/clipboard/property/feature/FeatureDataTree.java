// Stand-in for the page layer's feature tree: one node per property path, holding the feature bits and data.
package com.lanritec.platform.clipboard.property.feature;

import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.visitor.internal.FeatureDataTree.FeatureDataTreeVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Predicate;

public interface FeatureDataTree {
    boolean containsKey(Object key);
    void accept(FeatureDataTreeVisitor aVisitor);
    void accept(String aString, FeatureDataTreeVisitor aVisitor);
    void accept(int aIndex, FeatureDataTreeVisitor aVisitor);
    boolean hasChildren();
    Iterator<Map.Entry<Object, FeatureDataTree>> iterator();
    FeatureDataTree copy();
    int childrenSize();
    FeatureData getNodeInfo();
    FeatureDataTree getChildNodeInfo(String aReference);
    FeatureDataTree getElementNodeInfo(int aIdx);
    ValueType type();
    void clearExcept(Predicate<Feature> featurePredicate);
    FeatureDataTree mimic(Feature aFeature, PropertyInternal sourceProperty);
    FeatureDataTree getWithoutFeatures(PropertyInternal aProp, Feature... aFeature);
    void clear();
    FeatureDataTree getWithFeatureAndData(Feature aFeature, PropertyInternal aProp, Object... aData);

    /** Turns the features on at this node; a tree that holds no data hands back itself. */
    default FeatureDataTree addFeatures(Feature... aFeatures) {
        return this;
    }

    /** The data of one node: the feature bits and each feature's data. */
    interface FeatureData {
        Object getFeatureData(Feature aFeature);

        int getFeaturesCombination();
    }
}
