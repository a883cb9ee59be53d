package com.lanritec.platform.executor.jobscheduler.scheduler;

/**
 * A unit of work the scheduler runs: its id and what it does.
 */
public interface Job {
    String getId();

    void execute();
}
