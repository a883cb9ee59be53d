// Stand-in for the page layer's feature node data: feature bits and per-feature data.
package com.lanritec.platform.clipboard.feature.infrastructure.internal;

import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

public class FeatureDataImpl implements FeatureDataTree.FeatureData, Serializable {
    private static final long serialVersionUID = 1L;

    private final EnumMap<Feature, Object> data = new EnumMap<>(Feature.class);
    private int combination;

    /** @param aData initial feature data, each of its features turned on; null for none */
    public FeatureDataImpl(Map<Feature, Object> aData) {
        if (aData != null) {
            aData.forEach(this::setFeatureData);
        }
    }

    @Override
    public Object getFeatureData(Feature aFeature) {
        return aFeature == null ? null : data.get(aFeature);
    }

    @Override
    public int getFeaturesCombination() {
        return combination;
    }

    public void setFeatureData(Feature aFeature, Object aData) {
        combination |= aFeature.featureID();
        if (aData == null) {
            data.remove(aFeature);
        } else {
            data.put(aFeature, aData);
        }
    }

    public void addFeatures(int aCombination) {
        combination |= aCombination;
    }

    public void removeFeature(Feature aFeature) {
        combination &= ~aFeature.featureID();
        data.remove(aFeature);
    }

    FeatureDataImpl copy() {
        FeatureDataImpl copy = new FeatureDataImpl(null);
        copy.combination = combination;
        data.forEach((feature, value) -> copy.data.put(feature, value instanceof java.util.List ? new java.util.ArrayList<>((java.util.List<?>) value) : value));
        return copy;
    }
}
