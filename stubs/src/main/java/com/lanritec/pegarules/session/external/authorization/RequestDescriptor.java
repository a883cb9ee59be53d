// Stand-in for the engine's description of a requestor to borrow: its type and tenant (null: the requestor's own).
package com.lanritec.pegarules.session.external.authorization;

import com.lanritec.pegarules.exec.external.util.TenantIdentifier;
import com.lanritec.pegarules.pub.context.PRRequestor;

public class RequestDescriptor {
    private final PRRequestor.RequestorType type;
    private final TenantIdentifier tenant;

    public RequestDescriptor(PRRequestor.RequestorType aType) {
        this(aType, null);
    }

    public RequestDescriptor(PRRequestor.RequestorType aType, TenantIdentifier aTenant) {
        type = aType;
        tenant = aTenant;
    }

    public PRRequestor.RequestorType getType() {
        return type;
    }

    public TenantIdentifier getTenant() {
        return tenant;
    }

    /** The descriptor of a requestor of the type named (BATCH, ...). */
    public static RequestDescriptor toRequestDescriptor(String aTypeName) {
        return new RequestDescriptor(PRRequestor.RequestorType.valueOf(aTypeName));
    }
}
