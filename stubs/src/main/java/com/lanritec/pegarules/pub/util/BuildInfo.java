// Stand-in for the engine's build facts: the code-set version of the engine build this stand-in plays
// (the system property engine/codeSetVersion where one is set); the display version is the node
// setting node/version, the build label node/buildLabel (blank when unset).
package com.lanritec.pegarules.pub.util;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;

public final class BuildInfo {
    private static final String CODE_SET_VERSION = "08-01-01";

    private BuildInfo() {
    }

    /** The code-set version as NN-NN-NN. */
    public static String getCodeSetVersion() {
        return System.getProperty("engine/codeSetVersion", CODE_SET_VERSION);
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
