// Stand-in for the engine's cluster notification statistics value.
package com.lanritec.pegarules.session.external.serverpush.monitor;

public class PRClusterNotificationStatistics {
    private long topicCount;

    public void setTopicCount(long aTopicCount) {
        topicCount = aTopicCount;
    }

    @Override
    public String toString() {
        return "topicCount=" + topicCount;
    }
}
