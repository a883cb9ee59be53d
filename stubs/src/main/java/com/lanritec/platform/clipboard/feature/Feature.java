// Stand-in for the page layer's features: each one a bit of a feature tree node's combination.
package com.lanritec.platform.clipboard.feature;

public enum Feature {
    ANCESTORLINK,
    MESSAGES,
    DICTIONARY,
    READONLY,
    AUTOCHAIN,
    READ_TRACKER,
    CHANGETRACKER,
    MUTATIONKEEPER;

    public int featureID() {
        return 1 << ordinal();
    }
}
