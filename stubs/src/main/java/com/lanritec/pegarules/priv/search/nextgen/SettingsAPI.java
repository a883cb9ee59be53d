// Stand-in for the engine's view of the full-text search settings.
package com.lanritec.pegarules.priv.search.nextgen;

public interface SettingsAPI {
    boolean isClientServerMode();

    boolean isDistributedMode();

    boolean isDistributedSearchMode();

    String getSearchDeploymentType();

    boolean isSearchServiceEnabled();

    boolean isSRSSearcherEnabled();

    boolean isExperimentalFeatureEnabled();
}
