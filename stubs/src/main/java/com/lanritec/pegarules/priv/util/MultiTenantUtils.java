// Stand-in for the engine's tenant utilities.
package com.lanritec.pegarules.priv.util;

import com.lanritec.pegarules.pub.context.PRThread;

public interface MultiTenantUtils {
    /** The hash that stands for the tenant in URLs. */
    String computeTenantHash(PRThread aThread, String aTenantName);

    /** Whether this is a tenant's development system. */
    default boolean isDevSystem() {
        return false;
    }
}
