// Stand-in for the engine's build facts: the display version is the node setting node/version, the
// build label node/buildLabel (blank when unset).
package com.lanritec.pegarules.pub.util;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;

public final class BuildInfo {
    private BuildInfo() {
    }

    public static String getDisplayVersion() {
        String version = new SystemSettings().getDynamic("node", "version");
        return version == null ? "" : version;
    }

    public static String getLabel() {
        String label = new SystemSettings().getDynamic("node", "buildLabel");
        return label == null ? "" : label;
    }
}
