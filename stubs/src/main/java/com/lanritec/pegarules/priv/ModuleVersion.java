// Stand-in for the engine's module version registry: keeps the registered version strings.
package com.lanritec.pegarules.priv;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModuleVersion {
    private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();

    private ModuleVersion() {
    }

    /** Records the version string of a source module and hands it back. */
    public static String register(String aVersion) {
        REGISTERED.add(aVersion);
        return aVersion;
    }
}
