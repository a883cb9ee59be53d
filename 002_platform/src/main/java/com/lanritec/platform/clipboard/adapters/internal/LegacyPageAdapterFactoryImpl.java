/*
 * Fills page layer pages from legacy clipboard pages and creates legacy-style pages over new page
 * layer pages. populatePageUsingLegacyPage wraps the target in a LegacyPageAdapter and copies the
 * source into it with an overwriting strategy. acquirePageUsingLegacyPage creates a fresh page and
 * then fills it the same way. createPage builds a page backed by a new MapProvider and wraps it.
 * Both wrapping paths choose the resolver by whether a reference pool was given.
 */
package com.lanritec.platform.clipboard.adapters.internal;

import com.lanritec.pegarules.data.external.clipboard.PropertyReferencePool;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.clipboard.factory.LegacyPageAdapterFactory;
import com.lanritec.platform.clipboard.factory.PageFactory;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PageInternal;

import java.util.Map;

/**
 * Moves legacy page data into page layer pages, through a legacy page adapter over the target page,
 * with the complex resolver when a reference pool is given and the atomic one otherwise.
 */
public class LegacyPageAdapterFactoryImpl implements LegacyPageAdapterFactory {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final FeatureFactory featureFactory;
    private final PropertyReferencePool.StaticI referencePool;
    private final PageFactory pageFactory;

    /**
     * The pool may be null; its presence only decides which query resolver the adapters get.
     */
    public LegacyPageAdapterFactoryImpl(FeatureFactory aFeatureFactory, PropertyReferencePool.StaticI aPool, PageFactory aPageFactory) {
        featureFactory = aFeatureFactory;
        referencePool = aPool;
        pageFactory = aPageFactory;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void populatePageUsingLegacyPage(PageInternal aTarget, ClipboardPage aSource, boolean aReadOnly,
                                            boolean aAvoidChangeTracking, FeatureDataTree aRuntimeTree) {
        // A new ComplexQueryResolver is made for each call when a pool is set; otherwise the
        // shared gAtomicResolver is used.
        LegacyPageAdapter target = new LegacyPageAdapter(aTarget, pageFactory,
                referencePool != null ? new ComplexQueryResolver() : LegacyPageAdapter.gAtomicResolver);
        // Option 1 means overwrite, so every source name replaces the target's. The raw Map cast
        // needs the source to also be a Map, otherwise it throws ClassCastException. An adapter
        // source takes the provider-copy path.
        LegacyAdapterPutAllStrategyFactory.getStrategy((byte) 1).accept(target, (Map) aSource);
        // The read-only feature is added only after the copy, so the copy's writes happen first.
        if (aReadOnly) {
            aTarget.addFeatures(Feature.READONLY);
        }
    }

    @Override
    public Page acquirePageUsingLegacyPage(ClipboardPage aSource, boolean aReadOnly, boolean aAvoidChangeTracking) {
        // This page comes from a new PageFactoryImpl over the feature factory, not from the
        // injected page factory, and its own runtime tree is passed on.
        PageInternal page = (PageInternal) new com.lanritec.platform.clipboard.factories.internal.PageFactoryImpl(featureFactory).createPage();
        populatePageUsingLegacyPage(page, aSource, aReadOnly, aAvoidChangeTracking, page.getRuntimeTree());
        return page;
    }

    @Override
    public ClipboardPage createPage(String aClassName, String aName) {
        return LegacyPageAdapter.create((PageInternal) pageFactory.createPage(aClassName, aName,
                        new com.lanritec.platform.clipboard.dataproviders.internal.MapProvider()), pageFactory, null,
                referencePool != null ? new ComplexQueryResolver() : LegacyPageAdapter.gAtomicResolver);
    }

    @Override
    public ClipboardPage createPage() {
        // Empty strings stand for both the class name and the page name.
        return createPage("", "");
    }
}
