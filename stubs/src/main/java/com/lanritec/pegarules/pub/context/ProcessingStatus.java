// Stand-in for the engine's step status: the worst severity and message set in the current step.
// Severity 30 is fatal.
package com.lanritec.pegarules.pub.context;

public class ProcessingStatus {
    private int worstSeverity;
    private String worstMessage = "";

    public void backoutWorst() {
        clear();
    }

    /** Records the status when it is at least as severe as the worst so far. */
    public void set(int aSeverity, String aMessage, String aDetails) {
        if (aSeverity >= worstSeverity) {
            worstSeverity = aSeverity;
            worstMessage = aMessage == null ? "" : aMessage;
        }
    }

    public int getWorstSeverity() {
        return worstSeverity;
    }

    public String getWorstMessage() {
        return worstMessage;
    }

    public void clear() {
        worstSeverity = 0;
        worstMessage = "";
    }
}
