// Stand-in for the engine's gate of search capabilities.
package com.lanritec.pegarules.priv.search.nextgen;

public interface CapabilityChecker {
    boolean isActivated(SearchCapability aCapability);

    ExecutionResult execute(SearchCapability aCapability);
}
