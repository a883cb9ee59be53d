package com.lanritec.platform.newappapi.internal.config;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * The settings of one run, read from the configuration page: the generation settings, the case
 * types to clone and the data types to link (each a page of its own under the configuration page).
 */
public class Configuration {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ClipboardPage configPage;
    private final ClipboardPage generationPage;

    public Configuration(ClipboardPage configPage, ClipboardPage generationPage) {
        this.configPage = configPage;
        this.generationPage = generationPage;
    }

    public ClipboardPage getGenerationSettings() {
        return configPage.getPage(".pyGenerationSettings");
    }

    /** The case types to clone as the list .pxResults. */
    public ClipboardPage getCaseTypesToClone() {
        return configPage.getPage(".pyCaseTypesToClone");
    }

    /** The data types to link as the list .pxResults. */
    public ClipboardPage getDataTypesToLink() {
        return configPage.getPage(".pyDataTypesToLink");
    }
}
