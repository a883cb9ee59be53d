// Stand-in for the engine's node: whether it serves several tenants.
package com.lanritec.pegarules.priv.context;

public interface PegaNode {
    boolean isMultiTenantEnvironment();
}
