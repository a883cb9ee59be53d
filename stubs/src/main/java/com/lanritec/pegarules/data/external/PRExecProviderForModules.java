// Stand-in for the engine's execution provider as the modules see it: the node's dynamic system settings.
package com.lanritec.pegarules.data.external;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;

import javax.inject.Inject;

public class PRExecProviderForModules {
    private final SystemSettings settings;

    @Inject
    public PRExecProviderForModules(SystemSettings aSettings) {
        settings = aSettings;
    }

    public SystemSettings getSystemSettings() {
        return settings;
    }

    /** The node configuration over the same settings. */
    public com.lanritec.pegarules.exec.external.basic.config.Settings getSettings() {
        return new com.lanritec.pegarules.exec.external.basic.config.Settings(settings);
    }
}
