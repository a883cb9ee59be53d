// Stand-in for the engine's integration engine: hands out its service utilities.
package com.lanritec.pegarules.integration.engine.external;

import com.lanritec.pegarules.priv.util.ServiceUtilsPriv;

public class PRIntegrationEngineProvider {
    private final ServiceUtilsPriv serviceUtilsPriv = new ServiceUtilsPriv();

    public ServiceUtilsPriv getServiceUtilsPriv() {
        return serviceUtilsPriv;
    }
}
