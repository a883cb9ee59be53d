package com.lanritec.platform.clipboard.adapters.internal;

import com.lanritec.pegarules.data.external.clipboard.ChangedPropertyLists;

/**
 * The change lists of a legacy page adapter, optionally on top of earlier lists.
 */
public class ChangedPropertyListsForLegacyPageAdapter implements ChangedPropertyLists {
    private final LegacyPageAdapter page;
    private final ChangedPropertyLists earlier;

    public ChangedPropertyListsForLegacyPageAdapter(LegacyPageAdapter aPage, ChangedPropertyLists aEarlier) {
        page = aPage;
        earlier = aEarlier;
    }
}
