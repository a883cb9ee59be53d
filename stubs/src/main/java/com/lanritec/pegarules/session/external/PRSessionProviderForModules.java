// Stand-in for the engine's session provider as modules see it: the node's tenants.
package com.lanritec.pegarules.session.external;

import com.lanritec.pegarules.session.external.mgmt.util.TenantInformationCache;

public class PRSessionProviderForModules {
    private final TenantInformationCache tenants = new TenantInformationCache();

    public TenantInformationCache getTenantInformationCache() {
        return tenants;
    }
}
