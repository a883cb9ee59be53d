// Stand-in for the engine's presence query operations: the SQL operator of each and the right-hand
// value it compares with (several values of one clause are separated by "{}").
package com.lanritec.pegarules.pub.presence;

public enum OperationType {
    EQUALS("EQ"), NOT_EQUALS("NEQ"), IN("IN"), NOT_IN("NOTIN"), GREATER_THAN("GT"), LESS_THAN("LT"), LIKE("LIKE");

    private final String operatorString;

    OperationType(String aOperatorString) {
        operatorString = aOperatorString;
    }

    public String getOperatorString() {
        return operatorString;
    }

    /** The value as the query compares it: a LIKE matches it anywhere. */
    public String rhsValueForSqlQuery(String aValue) {
        return this == LIKE ? "%" + aValue + "%" : aValue;
    }
}
