// Stand-in for the engine's tenant identifier: the default shared tenant of a node that is not multi-tenant.
package com.lanritec.pegarules.exec.external.util;

public final class TenantIdentifier {
    public static final TenantIdentifier oDefaultShared = new TenantIdentifier("shared");

    private final String tenantName;

    private TenantIdentifier(String aTenantName) {
        tenantName = aTenantName;
    }

    public String getTenantName() {
        return tenantName;
    }

    /** The hash of the tenant: its name in the stand-in. */
    public String getTenantHash() {
        return tenantName;
    }
}
