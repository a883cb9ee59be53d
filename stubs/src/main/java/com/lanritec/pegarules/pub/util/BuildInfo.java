// Stand-in for the engine's build facts: the code-set version of the engine build this stand-in plays
// (the system property engine/codeSetVersion where one is set).
package com.lanritec.pegarules.pub.util;

public final class BuildInfo {
    private static final String CODE_SET_VERSION = "08-01-01";

    private BuildInfo() {
    }

    /** The code-set version as NN-NN-NN. */
    public static String getCodeSetVersion() {
        return System.getProperty("engine/codeSetVersion", CODE_SET_VERSION);
    }
}
