// Stand-in for the engine's property definition helpers.
package com.lanritec.pegarules.data.external.dictionary;

public interface PropertyInfoBaseAPI {
    /**
     * The attribute text of an entry code (mode, type, then Y or N) whose type is undetermined, such
     * as "@s" for "s?N"; null when the code carries a type, which then needs the full "@Z:" form.
     */
    static String getSimpleAttributeForEntryCode(String aEntryCode) {
        if (aEntryCode == null || aEntryCode.length() < 2 || aEntryCode.charAt(1) != '?') {
            return null;
        }
        return "@" + aEntryCode.charAt(0);
    }
}
