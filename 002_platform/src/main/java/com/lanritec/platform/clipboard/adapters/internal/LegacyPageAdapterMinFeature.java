package com.lanritec.platform.clipboard.adapters.internal;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.clipboard.factory.PageFactory;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.utils.internal.ClipboardQueryResolver;

/**
 * The adapter of a page that has no features: it reads names only, with no fail-safe page.
 */
public class LegacyPageAdapterMinFeature extends LegacyPageAdapter {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public LegacyPageAdapterMinFeature(PageInternal aPage, PageFactory aFactory, ClipboardQueryResolver aResolver) {
        super(aPage, aFactory, aResolver);
    }

    /** A page whose features combine to nothing needs no more than this adapter. */
    public static boolean useMiniFeaturePageAdapter(int aFeaturesCombination) {
        return aFeaturesCombination == 0;
    }
}
