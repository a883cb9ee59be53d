package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.pegarules.pub.PRException;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.executor.jobscheduler.internal.config.ActivityExecutionConfig;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;
import com.lanritec.platform.executor.systemruntimecontext.internal.SystemRuntimeContextManager;

/**
 * Runs a job's activity through the engine on its primary page with its parameters.
 */
public class ActivityExecutor {
    /** The context that jobs without an access group of their own run in. */
    private final SystemRuntimeContextManager systemRuntimeContextManager;

    public ActivityExecutor(SystemRuntimeContextManager aSystemRuntimeContextManager) {
        systemRuntimeContextManager = aSystemRuntimeContextManager;
    }

    public void executeActivity(JobScheduleConfig aJobConfig, ActivityExecutionConfig aActivityConfig) throws PRException {
        StringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "Rule-Obj-Activity");
        keys.putString("pyClassName", aActivityConfig.getActivityClass());
        keys.putString("pyActivityName", aActivityConfig.getActivityName());
        aActivityConfig.getApi().doActivity(keys, aActivityConfig.getPrimaryPage(), aActivityConfig.getParamsPage());
    }
}
