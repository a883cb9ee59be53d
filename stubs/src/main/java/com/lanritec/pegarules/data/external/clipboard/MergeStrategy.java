// Stand-in for the engine's rules for merging a map into a page.
package com.lanritec.pegarules.data.external.clipboard;

public enum MergeStrategy {
    /** Every source entry replaces the target's. */
    OVERWRITE,
    /** Only entries the target does not have are added. */
    KEEP_EXISTING
}
