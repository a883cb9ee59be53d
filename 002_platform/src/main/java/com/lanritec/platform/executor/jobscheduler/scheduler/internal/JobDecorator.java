/*
 * Base class for job run times that wrap another JobExecutionTemplate. Each execution hook and
 * each JobRunTime accessor is forwarded to the delegate, so a subclass overrides only the hooks it
 * changes, as ClusterJobDecorator does with shouldExecute. Status, run times and cancellation are
 * read from and changed on the delegate by every forwarded method. Decorators can be nested,
 * because a delegate may itself be a decorator.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobStatus;

import java.util.Calendar;

/**
 * A job run time around another: every hook and state goes to the wrapped one unless a decorator
 * adds to it.
 */
abstract class JobDecorator extends JobExecutionTemplate {
    private static final long serialVersionUID = 1L;
    /**
     * Final and set once, so a decorator cannot be re-pointed. A null delegate makes every
     * forwarded call throw NullPointerException.
     */
    protected final JobExecutionTemplate delegate;

    JobDecorator(JobExecutionTemplate aDelegate) {
        delegate = aDelegate;
    }

    @Override
    void beforeExecute() {
        delegate.beforeExecute();
    }

    @Override
    boolean shouldExecute() {
        return delegate.shouldExecute();
    }

    @Override
    void handleException(Throwable ex) {
        delegate.handleException(ex);
    }

    @Override
    void execute() {
        delegate.execute();
    }

    /**
     * The job is passed through exactly as given, so the delegate receives whatever run time the
     * caller passed in, which may be this decorator rather than itself.
     */
    @Override
    void afterExecute(JobRunTime job) {
        delegate.afterExecute(job);
    }

    @Override
    void reset() {
        delegate.reset();
    }

    @Override
    boolean markJobStatusScheduled() {
        return delegate.markJobStatusScheduled();
    }

    @Override
    public String getJobId() {
        return delegate.getJobId();
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }

    @Override
    public boolean isCancelled() {
        return delegate.isCancelled();
    }

    @Override
    public JobStatus getStatus() {
        return delegate.getStatus();
    }

    @Override
    public boolean isInErroneousState() {
        return delegate.isInErroneousState();
    }

    @Override
    public Throwable getLastRunException() {
        return delegate.getLastRunException();
    }

    @Override
    public Calendar getLastRunStart() {
        return delegate.getLastRunStart();
    }

    @Override
    public Calendar getLastRunEnd() {
        return delegate.getLastRunEnd();
    }

    @Override
    public Calendar getCurrentRunStart() {
        return delegate.getCurrentRunStart();
    }

    @Override
    public Calendar getNextRunStart() {
        return delegate.getNextRunStart();
    }

    @Override
    public boolean isJobRunning() {
        return delegate.isJobRunning();
    }

    @Override
    public String getBatchRequestorIdForTracing() {
        return delegate.getBatchRequestorIdForTracing();
    }

    @Override
    public boolean isTraceNow() {
        return delegate.isTraceNow();
    }

    @Override
    public String toString() {
        // The delegate's own toString is embedded in this one, so nested decorators print as
        // nested descriptions.
        return createStringHelper().add("job", delegate).toString();
    }
}
