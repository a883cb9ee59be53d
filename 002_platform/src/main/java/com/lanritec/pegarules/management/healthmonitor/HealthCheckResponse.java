/*
 * Holds the immutable outcome of one health check run. The constructor sets all four values once,
 * and the getters only read them back, so a response can be kept, passed on and printed through
 * toString without changing.
 */
package com.lanritec.pegarules.management.healthmonitor;

/**
 * The result of one health check: its status, the check's name (test type), a corrective action
 * and a message.
 */
public class HealthCheckResponse {

    public enum Status { SUCCESS, FAILURE }

    private final Status mStatus;
    private final String mTestType;
    private final String mCorrectiveAction;
    private final String mMessage;

    /**
     * No argument is checked, so any of the four may be null, and toString then prints null for
     * it.
     */
    public HealthCheckResponse(Status aStatus, String aTestType, String aCorrectiveAction, String aMessage) {
        mStatus = aStatus;
        mTestType = aTestType;
        mCorrectiveAction = aCorrectiveAction;
        mMessage = aMessage;
    }

    public Status getStatus() {
        return mStatus;
    }

    public String getTestType() {
        return mTestType;
    }

    public String getCorrectiveAction() {
        return mCorrectiveAction;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        // The constant is on the left, so a null status gives false instead of a
        // NullPointerException.
        return Status.SUCCESS.equals(mStatus);
    }

    @Override
    public String toString() {
        return "HealthCheckResponse [status=" + mStatus + ", testType=" + mTestType + ", correctiveAction="
                + mCorrectiveAction + ", message=" + mMessage + "]";
    }
}
