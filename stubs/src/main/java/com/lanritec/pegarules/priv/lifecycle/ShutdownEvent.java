// Stand-in for the engine's shutdown event, published on the event bus as the node stops; its reason
// tells the stage ("prepare_to_stop" before the services stop).
package com.lanritec.pegarules.priv.lifecycle;

public class ShutdownEvent {
    private final String reason;

    public ShutdownEvent(String aReason) {
        reason = aReason;
    }

    public String getReason() {
        return reason;
    }
}
