/*
 * Holds no values itself: each getter asks SystemSettings again, so a changed setting is seen on
 * the next call.
 */
package com.lanritec.platform.presence;

import com.google.inject.Inject;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;

/**
 * The presence settings, read on every call: operatorpresence/enabled,
 * operatorpresence/maxClientHeartbeatsMissable (3), operatorpresence/maxActiveBrowserSessions (0: no
 * limit) and operatorpresence/blockOnMaxActiveBrowserSessions.
 */
public class PresenceSettings {
    private final SystemSettings mSettings;

    @Inject
    public PresenceSettings(SystemSettings aSettings) {
        mSettings = aSettings;
    }

    public boolean isPresenceEnabled() {
        // Boolean.parseBoolean gives false for null and for any text other than "true" (case
        // ignored), so presence stays off unless the setting is explicitly true.
        return Boolean.parseBoolean(mSettings.getDynamic("operatorpresence", "enabled"));
    }

    public int getMaxClientHeartbeatsMissable() {
        return mSettings.getAsInt("operatorpresence/maxClientHeartbeatsMissable", 3);
    }

    public int getMaxActiveSessionsAllowed() {
        return mSettings.getAsInt("operatorpresence/maxActiveBrowserSessions", 0);
    }

    public boolean shouldBlockRequest() {
        // Same parse rule as isPresenceEnabled: requests are not blocked unless the value is true.
        return Boolean.parseBoolean(mSettings.getDynamic("operatorpresence", "blockOnMaxActiveBrowserSessions"));
    }
}
