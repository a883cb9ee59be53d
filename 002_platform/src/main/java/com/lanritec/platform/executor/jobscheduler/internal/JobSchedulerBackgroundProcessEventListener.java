package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessEventListener;

/**
 * Stops the node's jobs when the background processes stop and starts them again after; when only
 * start-up jobs may run, a start leaves them alone.
 */
class JobSchedulerBackgroundProcessEventListener implements BackgroundProcessEventListener {
    private final JobSchedulerLifeCycleManagerImpl manager;
    private final boolean allJobsMayRun;

    JobSchedulerBackgroundProcessEventListener(JobSchedulerLifeCycleManagerImpl aManager, boolean aAllJobsMayRun) {
        manager = aManager;
        allJobsMayRun = aAllJobsMayRun;
    }

    @Override
    public void onStop() {
        manager.cancelAllJobs();
    }

    @Override
    public void onStart() {
        if (allJobsMayRun) {
            manager.startAllJobs();
        }
    }
}
