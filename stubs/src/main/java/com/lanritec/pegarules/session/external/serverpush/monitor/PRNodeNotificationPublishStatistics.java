// Stand-in for the engine's publish statistics value of a topic (message sizes).
package com.lanritec.pegarules.session.external.serverpush.monitor;

public class PRNodeNotificationPublishStatistics {
    private final String tenantId;
    private final String topicKey;
    private double avgMsgSize;
    private int maxMsgSize;
    private int minMsgSize;

    public PRNodeNotificationPublishStatistics(String aTenantId, String aTopicKey) {
        tenantId = aTenantId;
        topicKey = aTopicKey;
    }

    public void setAvgMsgSize(double aSize) {
        avgMsgSize = aSize;
    }

    public void setMaxMsgSize(int aSize) {
        maxMsgSize = aSize;
    }

    public void setMinMsgSize(int aSize) {
        minMsgSize = aSize;
    }

    @Override
    public String toString() {
        return "tenant=" + tenantId + ", topic=" + topicKey + ", avg=" + avgMsgSize + ", max=" + maxMsgSize + ", min=" + minMsgSize;
    }
}
