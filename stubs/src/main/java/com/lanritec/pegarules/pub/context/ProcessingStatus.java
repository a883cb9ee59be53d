// Stand-in for the engine's step status: the worst severity reached by the current step.
package com.lanritec.pegarules.pub.context;

public class ProcessingStatus {
    private int worstSeverity;

    public void setWorst(int aSeverity) {
        worstSeverity = Math.max(worstSeverity, aSeverity);
    }

    public int getWorst() {
        return worstSeverity;
    }

    /** Undoes the worst status reached: the step is good again. */
    public void backoutWorst() {
        worstSeverity = 0;
    }
}
