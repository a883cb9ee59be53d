// Stand-in for the engine's provider of its parts: here the integration engine.
package com.lanritec.pegarules.common;

import com.lanritec.pegarules.integration.engine.external.PRIntegrationEngineProvider;

public final class PREngineProvider {
    private static final PRIntegrationEngineProvider INTEGRATION = new PRIntegrationEngineProvider();

    private PREngineProvider() {
    }

    public static PRIntegrationEngineProvider getIntegrationEngine() {
        return INTEGRATION;
    }
}
