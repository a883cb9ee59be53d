package com.lanritec.platform.executor.jobscheduler.scheduler;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A scheduled job as it runs: its status and the times of its runs.
 */
public interface JobRunTime extends Runnable, Serializable {
    String getJobId();

    void cancel();

    boolean isCancelled();

    JobStatus getStatus();

    boolean isInErroneousState();

    Throwable getLastRunException();

    Calendar getLastRunStart();

    Calendar getLastRunEnd();

    Calendar getCurrentRunStart();

    Calendar getNextRunStart();

    boolean isJobRunning();

    String getBatchRequestorIdForTracing();

    boolean isTraceNow();
}
