package com.lanritec.platform.clipboard.adapters.internal;

import java.util.Map;

/**
 * The result of building a retain map for a page: the map of names to keep, and whether the
 * collection held properties rather than references.
 */
@SuppressWarnings("rawtypes")
class MapAndBool {
    final LegacyPageAdapter page;
    Map map;
    boolean bool;

    MapAndBool(LegacyPageAdapter aPage) {
        page = aPage;
    }
}
