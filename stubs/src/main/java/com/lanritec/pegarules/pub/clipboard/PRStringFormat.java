// Stand-in for the engine's conversion of a property's string form to a native type.
package com.lanritec.pegarules.pub.clipboard;

import com.lanritec.platform.clipboard.utils.internal.TypeUtils;

public final class PRStringFormat {
    private PRStringFormat() {
    }

    /** The string of a property of type aSourceType as a value of aTargetType; null stays null. */
    public static Object pegaToAny(char aSourceType, String aValue, Object aLocale, char aTargetType) {
        return aValue == null ? null : TypeUtils.getTypeSpecificValueForGet(aTargetType, aValue, aSourceType);
    }
}
