// Stand-in helper of the page layer: what the page, scalar and list views share (trees, features,
// ancestor link) and the making of child views over child data providers.
package com.lanritec.platform.clipboard.property.internal;

import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkFeatureImpl;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.feature.internal.messages.MessagingFeatureImpl;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class PropertyBase<T> implements PropertyInternal<T> {
    protected final FeatureDataTree designTree;
    protected final FeatureDataTree runtimeTree;
    protected final FeatureFactory featureFactory;
    protected final AncestorLinkInfo linkInfo;

    protected PropertyBase(FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree, FeatureFactory aFactory, AncestorLinkInfo aLink) {
        designTree = aDesignTree;
        runtimeTree = aRuntimeTree;
        featureFactory = aFactory;
        linkInfo = aLink;
    }

    /** A view of the kind that the provider holds. */
    static PropertyInternal wrap(DataProvider aProvider, FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree,
                                 FeatureFactory aFactory, AncestorLinkInfo aLink) {
        if (aProvider == null) {
            return null;
        }
        switch (aProvider.type()) {
            case PAGE:
                return new PageImpl((PageDataProvider) aProvider, aDesignTree, aRuntimeTree, aFactory, aLink);
            case PAGELIST:
            case SCALARLIST:
                return new ListImpl<>((ListDataProvider) aProvider, aDesignTree, aRuntimeTree, aFactory, aLink);
            default:
                return new ScalarImpl<>((ScalarDataProvider) aProvider, aDesignTree, aRuntimeTree, aFactory, aLink);
        }
    }

    @Override
    public FeatureDataTree getDesignTimeTree() {
        return designTree;
    }

    @Override
    public FeatureDataTree getRuntimeTree() {
        return runtimeTree;
    }

    @Override
    public FeatureFactory getFeatureFactory() {
        return featureFactory;
    }

    @Override
    public AncestorLinkInfo getAncestorLinkInfo() {
        return linkInfo;
    }

    @Override
    public int getFeaturesCombination() {
        int combination = runtimeTree.getNodeInfo().getFeaturesCombination()
                | (designTree.getNodeInfo().getFeaturesCombination() & Feature.DICTIONARY.featureID());
        return linkInfo != null ? combination | Feature.ANCESTORLINK.featureID() : combination;
    }

    @Override
    public boolean hasFeature(Feature aFeature) {
        return (getFeaturesCombination() & aFeature.featureID()) != 0;
    }

    @Override
    public Object getFeature(Feature aFeature) {
        if (!hasFeature(aFeature)) {
            throw new UnsupportedFeatureException(aFeature + " is not enabled");
        }
        switch (aFeature) {
            case ANCESTORLINK:
                return new AncestorLinkFeatureImpl(this);
            case MESSAGES:
                return new MessagingFeatureImpl(this);
            default:
                return runtimeTree.getNodeInfo().getFeatureData(aFeature);
        }
    }

    @Override
    public PropertyInternal<T> addFeatures(Feature... aFeatures) {
        if (runtimeTree.getNodeInfo() instanceof FeatureDataImpl) {
            runtimeTree.addFeatures(aFeatures);
        }
        return this;
    }

    @Override
    public PropertyInternal<T> removeFeatures(Feature... aFeatures) {
        runtimeTree.getWithoutFeatures(this, aFeatures);
        return this;
    }

    @Override
    public boolean isIdentical(PropertyInternal aOther) {
        return aOther != null && aOther.getDataProvider() == getDataProvider();
    }

    @Override
    public String toString() {
        return String.valueOf(getDataProvider());
    }
}
