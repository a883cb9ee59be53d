// Stand-in for the engine's options of one enqueue: the lock, whether the page is queued as it is
// now (snapshot), the activity's parameters, the access group, the alerts and the step's context.
package com.lanritec.pegarules.pub.context;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Mutable options for one enqueue, set through chained with-methods. The lock defaults to NONE,
 * and the maps start empty and are filled through their getters. The step context has no setter.
 */
public class EnqueueOperationConfig {
    private QueueProcessorLockConfiguration lockConfig = new QueueProcessorLockConfiguration(QueueProcessorLockConfiguration.LOCK_TYPE.NONE);
    private boolean snapShot;
    private final Map<String, String> activityParams = new HashMap<>();
    private String accessGroup;
    private final Map<String, String> alertConfigs = new HashMap<>();
    private String activityStepExecutionContext;

    public QueueProcessorLockConfiguration getLockConfig() {
        return lockConfig;
    }

    public EnqueueOperationConfig withLockConfig(QueueProcessorLockConfiguration aLockConfig) {
        lockConfig = aLockConfig;
        return this;
    }

    public boolean isSnapShot() {
        return snapShot;
    }

    public EnqueueOperationConfig withSnapShot(boolean aSnapShot) {
        snapShot = aSnapShot;
        return this;
    }

    public Map<String, String> getActivityParams() {
        return activityParams;
    }

    public String getAccessGroup() {
        return accessGroup;
    }

    public EnqueueOperationConfig withAccessGroup(String aAccessGroup) {
        accessGroup = aAccessGroup;
        return this;
    }

    public Map<String, String> getAlertConfigs() {
        return alertConfigs;
    }

    public Optional<String> getActivityStepExecutionContext() {
        return Optional.ofNullable(activityStepExecutionContext);
    }

    private boolean writeNow;

    public boolean isWriteNow() {
        return writeNow;
    }

    public EnqueueOperationConfig withWriteNow(boolean aWriteNow) {
        writeNow = aWriteNow;
        return this;
    }
}
