package com.lanritec.platform.executor.jobscheduler.scheduler;

/**
 * A job could not be scheduled or removed, e.g. after the scheduler shut down.
 */
public class SchedulerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SchedulerException(String aMessage) {
        super(aMessage);
    }
}
