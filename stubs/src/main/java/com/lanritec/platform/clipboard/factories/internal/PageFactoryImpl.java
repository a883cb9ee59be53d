// Stand-in for the page layer's page factory: map-backed pages with messages enabled.
package com.lanritec.platform.clipboard.factories.internal;

import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.MapProvider;
import com.lanritec.platform.clipboard.factory.PageFactory;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.RuntimeTreeImpl;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.internal.PageImpl;

public class PageFactoryImpl implements PageFactory {
    private final FeatureFactory featureFactory;

    public PageFactoryImpl() {
        this(FeatureFactory.getDefault());
    }

    public PageFactoryImpl(FeatureFactory aFeatureFactory) {
        featureFactory = aFeatureFactory;
    }

    @Override
    public Page createPage() {
        return createPage("", "", new MapProvider());
    }

    @Override
    public Page createPage(String aClassName, String aName, PageDataProvider aProvider) {
        FeatureDataImpl root = new FeatureDataImpl(null);
        root.addFeatures(Feature.MESSAGES.featureID());
        if (aClassName != null && !aClassName.isEmpty()) {
            aProvider.putScalarValue("pxObjClass", aClassName);
        }
        return new PageImpl(aProvider, featureFactory.getDesignTimeFeatureMetaData(aClassName == null ? "" : aClassName),
                            new RuntimeTreeImpl(root), featureFactory,
                            aName == null || aName.isEmpty() ? null : new AncestorLinkInfo(aName, null));
    }
}
