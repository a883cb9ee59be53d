// Stand-in for the engine's action that runs when its search capability is activated.
package com.lanritec.pegarules.priv.search.nextgen;

public interface CapabilityAction {
    SearchCapability getCapability();

    String getName();

    ExecutionResult execute();

    String describeOnFailure();

    /** What to add to the log when the action succeeds; null: nothing. */
    default String describeOnSuccess() {
        return null;
    }
}
