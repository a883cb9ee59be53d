package com.lanritec.platform.web.application;

import java.util.Optional;

/**
 * The applications of each tenant by URL alias and by the identifier derived from the application
 * name.
 */
public interface AppAliasCache {

    void loadApplications();

    /**
     * The application that a URL alias or app identifier names in the tenant, if any.
     */
    Optional<AppAliasInfo> getAliasInfo(String tenantId, String aliasName);

    /**
     * Drops the tenant's entries of the application of the instance key and loads them again.
     */
    void invalidateAppAliasEntry(String tenantName, String insKey);
}
