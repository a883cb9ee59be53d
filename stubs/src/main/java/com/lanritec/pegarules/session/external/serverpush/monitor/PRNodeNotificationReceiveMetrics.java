// Stand-in for the engine's notification receive metrics value.
package com.lanritec.pegarules.session.external.serverpush.monitor;

public class PRNodeNotificationReceiveMetrics {
    private long msgOverflowCount;
    private long msgReceiveCount;

    public void setMsgOverflowCount(long aCount) {
        msgOverflowCount = aCount;
    }

    public void setMsgReceiveCount(long aCount) {
        msgReceiveCount = aCount;
    }

    @Override
    public String toString() {
        return "overflow=" + msgOverflowCount + ", received=" + msgReceiveCount;
    }
}
