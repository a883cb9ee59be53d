// Stand-in for the engine's entry to the search upgrade: the engine (and the upgrade job's activity) calls it.
package com.lanritec.pegarules.priv.search.nextgen;

public interface SearchUpgradeAPI {
    void runAutomaticUpgrade();

    void runManualUpgrade();

    boolean enableUpgrade();

    void disableUpgrade();
}
