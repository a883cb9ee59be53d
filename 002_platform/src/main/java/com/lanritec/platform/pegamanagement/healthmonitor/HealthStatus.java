package com.lanritec.platform.pegamanagement.healthmonitor;

/**
 * The node's health: its state and the JSON of every check's latest status.
 */
public class HealthStatus {

    public enum State { HEALTHY, UNHEALTHY, UNKNOWN }

    private final State mState;
    private final String mStatusJSON;

    public HealthStatus(State aState, String aStatusJSON) {
        mState = aState;
        mStatusJSON = aStatusJSON;
    }

    public State getState() {
        return mState;
    }

    public String getStatusJSON() {
        return mStatusJSON;
    }
}
