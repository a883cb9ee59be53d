// Stand-in for the engine's tenant information cache: the tenants of this node by tenant hash. It
// knows the default shared tenant ("shared"); register adds a tenant.
package com.lanritec.pegarules.session.external.mgmt.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TenantInformationCache {
    public static final String SHARED = "shared";

    private record Tenant(String getTenantName, String getTenantHash) implements ITenantInformation {
    }

    private final Map<String, ITenantInformation> byHash = new ConcurrentHashMap<>();

    public TenantInformationCache() {
        register(SHARED, SHARED);
    }

    public void register(String aTenantHash, String aTenantName) {
        byHash.put(aTenantHash, new Tenant(aTenantName, aTenantHash));
    }

    /** The tenant of the hash, or null when the hash is unknown. */
    public ITenantInformation getInfoFromHash(String aTenantHash) {
        return byHash.get(aTenantHash);
    }

    /** The tenant of the name, or null. */
    public ITenantInformation getInfoForName(String aTenantName) {
        for (ITenantInformation tenant : byHash.values()) {
            if (tenant.getTenantName().equals(aTenantName)) {
                return tenant;
            }
        }
        return null;
    }
}
