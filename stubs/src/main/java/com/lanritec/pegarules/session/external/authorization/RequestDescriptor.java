// Stand-in for the engine's description of a requestor to borrow: its type (BATCH, ...).
package com.lanritec.pegarules.session.external.authorization;

public class RequestDescriptor {
    private final String typeName;

    private RequestDescriptor(String aTypeName) {
        typeName = aTypeName;
    }

    public static RequestDescriptor toRequestDescriptor(String aTypeName) {
        return new RequestDescriptor(aTypeName);
    }

    public String getTypeName() {
        return typeName;
    }
}
