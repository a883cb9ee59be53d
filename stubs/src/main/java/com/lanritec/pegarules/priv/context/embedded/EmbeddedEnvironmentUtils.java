// Stand-in for the engine's facts about the environment it runs in: whether it runs in the engine's
// JUnit mode (the node setting node/junitMode).
package com.lanritec.pegarules.priv.context.embedded;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;

public final class EmbeddedEnvironmentUtils {
    private EmbeddedEnvironmentUtils() {
    }

    public static boolean isJUnitModeEnabled() {
        return Boolean.parseBoolean(new SystemSettings().getDynamic("node", "junitMode"));
    }
}
