// Stand-in for the engine's metrics value of one notification topic.
package com.lanritec.pegarules.session.external.serverpush.monitor;

public class PRTopicMetrics {
    private final String tenantId;
    private final String topicName;
    private long publishMessageSuccessCount;
    private long publishMessageFailCount;
    private long subscriptionCount;
    private boolean topicStatus;

    public PRTopicMetrics(String aTenantId, String aTopicName) {
        tenantId = aTenantId;
        topicName = aTopicName;
    }

    public void setPublishMessageSuccessCount(long aCount) {
        publishMessageSuccessCount = aCount;
    }

    public void setPublishMessageFailCount(long aCount) {
        publishMessageFailCount = aCount;
    }

    public void setSubscriptionCount(long aCount) {
        subscriptionCount = aCount;
    }

    public void setTopicStatus(boolean aAlive) {
        topicStatus = aAlive;
    }

    @Override
    public String toString() {
        return "tenant=" + tenantId + ", topic=" + topicName + ", success=" + publishMessageSuccessCount + ", failure="
                + publishMessageFailCount + ", subscriptions=" + subscriptionCount + ", alive=" + topicStatus;
    }
}
