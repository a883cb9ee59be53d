// Stand-in for the engine's standard presence attributes: the name a query uses and the column of
// the session table.
package com.lanritec.pegarules.pub.presence;

import java.util.Arrays;

public enum PresenceStandardAttributes {
    OPERATOR_ID("operatorId", "pyUserIdentifier"),
    STATE("state", "pxState"),
    LOGGED_IN_TIME("loggedInTime", "pxCreateDateTime"),
    TENANT_HASH("tenantHash", "pzTenantId"),
    NODE_ID("nodeId", "pxNodeId"),
    REQUESTOR_ID("requestorId", "pzRequestorId");

    private final String name;
    private final String columnName;

    PresenceStandardAttributes(String aName, String aColumnName) {
        name = aName;
        columnName = aColumnName;
    }

    public String getName() {
        return name;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The attribute of a query name or column name, case-insensitive. */
    public static PresenceStandardAttributes getEnum(String aName) {
        return Arrays.stream(values()).filter(a -> a.name.equalsIgnoreCase(aName) || a.columnName.equalsIgnoreCase(aName)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Not a standard presence attribute: " + aName));
    }

    /** The values as the column stores them: a state's name becomes its stored number, an operator id lower case. */
    public static String[] getValidValue(String aColumnName, String[] aValues) {
        return Arrays.stream(aValues).map(v -> STATE.columnName.equalsIgnoreCase(aColumnName) && !v.matches("\\d+")
                ? String.valueOf(PresenceRecord.State.fromString(v).getValue())
                : OPERATOR_ID.columnName.equalsIgnoreCase(aColumnName) ? v.toLowerCase() : v).toArray(String[]::new);
    }
}
