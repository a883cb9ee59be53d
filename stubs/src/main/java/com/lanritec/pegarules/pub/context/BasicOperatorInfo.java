// Stand-in for the engine's basic facts of an operator: id and name.
package com.lanritec.pegarules.pub.context;

import java.io.Serializable;

public class BasicOperatorInfo implements Serializable {
    private final String operatorId;
    private final String operatorName;

    public BasicOperatorInfo(String aOperatorId, String aOperatorName) {
        operatorId = aOperatorId;
        operatorName = aOperatorName;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }
}
