// Stand-in for the engine's kinds of full-text index: rule, data, work, custom and help.
package com.lanritec.pegarules.priv.search.nextgen;

import java.util.Locale;

public enum IndexType {
    RULE("rule"), DATA("data"), WORK("work"), CUSTOM("custom"), HELP("help");

    private final String name;

    IndexType(String aName) {
        name = aName;
    }

    public String asString() {
        return name;
    }

    public String asLowerString() {
        return name.toLowerCase(Locale.ROOT);
    }

    /** The type of the name (any case), or null for none. */
    public static IndexType enumOf(String aName) {
        for (IndexType type : values()) {
            if (type.name.equalsIgnoreCase(aName)) {
                return type;
            }
        }
        return null;
    }
}
