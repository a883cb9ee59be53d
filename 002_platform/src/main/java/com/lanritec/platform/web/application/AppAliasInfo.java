package com.lanritec.platform.web.application;

/**
 * An application as an alias names it.
 */
public interface AppAliasInfo {

    String getApplicationName();

    String getAliasName();

    boolean isDxAPIAllowed();
}
