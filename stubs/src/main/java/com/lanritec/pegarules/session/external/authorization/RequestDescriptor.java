// Stand-in for the engine's description of a requestor to borrow: its type.
package com.lanritec.pegarules.session.external.authorization;

import com.lanritec.pegarules.pub.context.PRRequestor;

public class RequestDescriptor {
    private final PRRequestor.RequestorType type;

    public RequestDescriptor(PRRequestor.RequestorType aType) {
        type = aType;
    }

    public PRRequestor.RequestorType getType() {
        return type;
    }

    /** The descriptor of a requestor of the type named (BATCH, ...). */
    public static RequestDescriptor toRequestDescriptor(String aTypeName) {
        return new RequestDescriptor(PRRequestor.RequestorType.valueOf(aTypeName));
    }
}
