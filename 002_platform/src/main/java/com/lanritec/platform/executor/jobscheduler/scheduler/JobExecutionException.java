/*
 * An unchecked exception, so callers need not declare it; it carries a message and the cause of
 * the failed run.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler;

/**
 * A job's run failed.
 */
public class JobExecutionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JobExecutionException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
