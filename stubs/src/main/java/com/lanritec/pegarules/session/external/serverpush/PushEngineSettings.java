// Stand-in for the engine's server-push settings: the client heartbeat interval in seconds
// (setting Pega-Engine/serverpush/client/heartbeat/interval, 30 when not set).
package com.lanritec.pegarules.session.external.serverpush;

import javax.inject.Inject;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;

public class PushEngineSettings {
    private final SystemSettings settings;

    @Inject
    public PushEngineSettings(SystemSettings aSettings) {
        settings = aSettings;
    }

    public int getClientHeartbeatInterval() {
        return settings.getAsInt("Pega-Engine/serverpush/client/heartbeat/interval", 30);
    }
}
