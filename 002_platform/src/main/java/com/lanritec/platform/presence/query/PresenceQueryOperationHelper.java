/*
 * Maps a presence query OperationType to the report engine's SQL filter operator, one case per
 * operation.
 */
package com.lanritec.platform.presence.query;

import com.lanritec.pegarules.data.external.sqlgeneration.SQLConstants;
import com.lanritec.pegarules.pub.presence.OperationType;

/**
 * The report filter operator of a presence query operation.
 */
public final class PresenceQueryOperationHelper {
    private PresenceQueryOperationHelper() {
    }

    public static SQLConstants.FILTEROPERATORS convertOperationToSQlConstant(OperationType aOperation) {
        // Any operation not listed, EQUALS included, falls through to EQUAL. A null argument
        // throws NullPointerException from the switch.
        switch (aOperation) {
            case NOT_EQUALS:
                return SQLConstants.FILTEROPERATORS.NOT_EQUAL;
            case IN:
                return SQLConstants.FILTEROPERATORS.IN;
            case NOT_IN:
                return SQLConstants.FILTEROPERATORS.NOT_IN;
            case GREATER_THAN:
                return SQLConstants.FILTEROPERATORS.GREATER_THAN;
            case LESS_THAN:
                return SQLConstants.FILTEROPERATORS.LESS_THAN;
            case LIKE:
                return SQLConstants.FILTEROPERATORS.LIKE;
            default:
                return SQLConstants.FILTEROPERATORS.EQUAL;
        }
    }
}
