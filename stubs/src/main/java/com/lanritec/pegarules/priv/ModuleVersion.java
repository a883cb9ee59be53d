// Stand-in for the engine's module version registry: hands the version string back.
package com.lanritec.pegarules.priv;

public final class ModuleVersion {
    private ModuleVersion() {
    }

    public static String register(String aVersion) {
        return aVersion;
    }
}
