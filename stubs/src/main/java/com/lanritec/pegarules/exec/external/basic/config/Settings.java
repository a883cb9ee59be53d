// Stand-in for the engine's node configuration: the node settings by name (owner/name).
package com.lanritec.pegarules.exec.external.basic.config;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;

import javax.inject.Inject;

public class Settings {
    private final SystemSettings settings;

    @Inject
    public Settings(SystemSettings aSettings) {
        settings = aSettings;
    }

    /** The setting owner/name, or the default when it is unset or blank. */
    public String getString(String aOwner, String aName, String aDefault) {
        String value = settings.getDynamic(aOwner, aName);
        return value == null || value.isBlank() ? aDefault : value;
    }
}
