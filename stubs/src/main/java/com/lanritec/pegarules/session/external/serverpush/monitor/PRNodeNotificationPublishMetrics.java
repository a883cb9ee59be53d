// Stand-in for the engine's publish metrics value of a topic or of the node.
package com.lanritec.pegarules.session.external.serverpush.monitor;

public class PRNodeNotificationPublishMetrics {
    private final String tenantId;
    private final String topicKey;
    private long successMsgCount;
    private long failureMsgCount;

    public PRNodeNotificationPublishMetrics() {
        this(null, null);
    }

    public PRNodeNotificationPublishMetrics(String aTenantId, String aTopicKey) {
        tenantId = aTenantId;
        topicKey = aTopicKey;
    }

    public void setSuccessMsgCount(long aCount) {
        successMsgCount = aCount;
    }

    public void setFailureMsgCount(long aCount) {
        failureMsgCount = aCount;
    }

    public long getSuccessMsgCount() {
        return successMsgCount;
    }

    public long getFailureMsgCount() {
        return failureMsgCount;
    }

    @Override
    public String toString() {
        return "tenant=" + tenantId + ", topic=" + topicKey + ", success=" + successMsgCount + ", failure=" + failureMsgCount;
    }
}
