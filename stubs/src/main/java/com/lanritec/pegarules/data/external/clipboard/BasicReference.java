// Stand-in for the engine's reference rules.
package com.lanritec.pegarules.data.external.clipboard;

public final class BasicReference {
    private BasicReference() {
    }

    /** A reference that starts with a dot is relative to the page it is read on. */
    public static boolean isRelative(String aReference) {
        return aReference != null && aReference.startsWith(".");
    }

    /** The engine's own top-level pages (px and pz names) are reserved. */
    public static boolean reservedPageName(String aName) {
        return aName != null && (aName.startsWith("px") || aName.startsWith("pz"));
    }
}
