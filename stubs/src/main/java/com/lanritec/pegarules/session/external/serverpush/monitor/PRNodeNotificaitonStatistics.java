// Stand-in for the engine's node notification statistics value.
package com.lanritec.pegarules.session.external.serverpush.monitor;

public class PRNodeNotificaitonStatistics {
    private long subscriptionsCount;

    public void setSubscriptionsCount(long aCount) {
        subscriptionsCount = aCount;
    }

    @Override
    public String toString() {
        return "subscriptionsCount=" + subscriptionsCount;
    }
}
