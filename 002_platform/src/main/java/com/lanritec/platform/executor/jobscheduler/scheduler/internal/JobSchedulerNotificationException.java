/*
 * Gathers the exceptions thrown by several listeners into one checked exception whose message
 * counts them; for example, three failures give "3 listener(s) failed".
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import java.util.List;

/**
 * Listeners of a job scheduler event failed; carries each failure.
 */
public class JobSchedulerNotificationException extends Exception {
    private static final long serialVersionUID = 1L;
    private final List<Exception> exceptions;

    public JobSchedulerNotificationException(List<Exception> aExceptions) {
        super(aExceptions.size() + " listener(s) failed");
        // The list is held as given, so later changes to it show through getExceptions.
        exceptions = aExceptions;
    }

    public List<Exception> getExceptions() {
        return exceptions;
    }
}
