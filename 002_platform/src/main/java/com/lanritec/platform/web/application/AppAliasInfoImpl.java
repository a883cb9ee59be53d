/*
 * An immutable value holding an application name, its alias and two flags; the interface exposes
 * only the DX API flag, and the Constellation flag appears only in toString.
 */
package com.lanritec.platform.web.application;

/**
 * An application under an alias, with its Constellation and DX API flags.
 */
public class AppAliasInfoImpl implements AppAliasInfo {

    private final String applicationName;
    private final String aliasName;
    private final boolean isConstellationApp;
    private final boolean isDxAPIAllowed;

    public AppAliasInfoImpl(String applicationName, String aliasName, boolean isConstellationApp, boolean isDxAPIAllowed) {
        this.applicationName = applicationName;
        this.aliasName = aliasName;
        this.isConstellationApp = isConstellationApp;
        this.isDxAPIAllowed = isDxAPIAllowed;
    }

    @Override
    public String getApplicationName() {
        return applicationName;
    }

    @Override
    public String getAliasName() {
        return aliasName;
    }

    @Override
    public boolean isDxAPIAllowed() {
        return isDxAPIAllowed;
    }

    @Override
    public String toString() {
        // All four fields appear, for example {application=Sales, alias=sales, constellation=true,
        // dxAPI=false}.
        return "{application=" + applicationName + ", alias=" + aliasName + ", constellation=" + isConstellationApp
                + ", dxAPI=" + isDxAPIAllowed + "}";
    }
}
