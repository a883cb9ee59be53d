package com.lanritec.platform.executor.jobscheduler;

/**
 * A job's overridden state: whether it is enabled.
 */
public interface JobState {
    boolean getJobStatus();
}
