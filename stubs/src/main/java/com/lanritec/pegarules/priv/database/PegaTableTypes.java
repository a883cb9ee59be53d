// Stand-in for the engine's kinds of tables: rule, data and system tables, by their names' prefixes.
package com.lanritec.pegarules.priv.database;

public enum PegaTableTypes {
    RULE("pr4_rule"),
    DATA("pr_data"),
    SYSTEM("pr_sys");

    private final String prefix;

    PegaTableTypes(String aPrefix) {
        prefix = aPrefix;
    }

    /** The kind of the table, or null when it is none of them. */
    public static PegaTableTypes of(String aTableName) {
        for (PegaTableTypes type : values()) {
            if (aTableName.toLowerCase().startsWith(type.prefix)) {
                return type;
            }
        }
        return null;
    }
}
