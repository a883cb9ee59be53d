// Stand-in for the engine's notification queue metrics value.
package com.lanritec.pegarules.session.external.serverpush.monitor;

public class PRNodeNotificationQueueMetrics {
    private int queueSize;

    public void setQueueSize(int aSize) {
        queueSize = aSize;
    }

    @Override
    public String toString() {
        return "queueSize=" + queueSize;
    }
}
