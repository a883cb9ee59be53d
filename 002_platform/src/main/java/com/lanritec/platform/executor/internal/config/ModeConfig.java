package com.lanritec.platform.executor.internal.config;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;

import javax.inject.Inject;

/**
 * Whether this node runs the async executor (job schedulers, queue processors): the node setting
 * executor/asyncExecutorEnabled, on unless set to false.
 */
public class ModeConfig {
    private final boolean asyncExecutorEnabled;

    @Inject
    public ModeConfig(SystemSettings aSettings) {
        asyncExecutorEnabled = !"false".equalsIgnoreCase(String.valueOf(aSettings.getDynamic("executor", "asyncExecutorEnabled")).trim());
    }

    public boolean isAsyncExecutorEnabled() {
        return asyncExecutorEnabled;
    }

    public String getDisableReason() {
        return asyncExecutorEnabled ? "" : "the setting executor/asyncExecutorEnabled is false";
    }
}
