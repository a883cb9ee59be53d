// Stand-in for the engine's switches of a thread's inference engine: whether a property read runs the
// declare expressions that compute it (automatic backward chaining).
package com.lanritec.pegarules.exec.external.declare.infengine;

public class InfEngUtils {
    private volatile boolean automaticBackwardChaining = true;

    public void disableAutomaticBackwardChaining() {
        automaticBackwardChaining = false;
    }

    public void enableAutomaticBackwardChaining() {
        automaticBackwardChaining = true;
    }

    public boolean isAutomaticBackwardChaining() {
        return automaticBackwardChaining;
    }
}
