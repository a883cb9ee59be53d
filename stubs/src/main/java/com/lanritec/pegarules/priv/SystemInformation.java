// Stand-in for the engine's facts about the system it runs on, read from the settings:
// node/multiTenant, node/junitMode (the engine's JUnit mode) and node/cloud.
package com.lanritec.pegarules.priv;

import javax.inject.Inject;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;

public class SystemInformation {
    private final SystemSettings settings;

    @Inject
    public SystemInformation(SystemSettings aSettings) {
        settings = aSettings;
    }

    private boolean fact(String aName) {
        return Boolean.parseBoolean(settings.getDynamic("node", aName));
    }

    public boolean isMT() {
        return fact("multiTenant");
    }

    public boolean isJunitMode() {
        return fact("junitMode");
    }

    public boolean isPegaCloud() {
        return fact("cloud");
    }
}
