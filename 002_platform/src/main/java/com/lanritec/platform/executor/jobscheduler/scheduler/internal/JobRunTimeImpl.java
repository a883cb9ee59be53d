/*
 * Tracks one run-time instance of a Job: its cancel flag, error state, last and current run times,
 * and a status moved between NEW, SCHEDULED, RUNNING, COMPLETED, FAILED and CANCELLED. The
 * inherited template drives it. beforeExecute stamps the start time from the timer, and execute
 * moves the status to RUNNING and calls the job. handleException records errors it treats as
 * unrecoverable, and afterExecute shifts the start into the last-run fields and sets COMPLETED or
 * FAILED. Every status change except those in reset and cancel goes through validateAndSetStatus,
 * which checks the old status against an allowed set.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.util.StackTrace;
import com.lanritec.pegarules.pub.PRInterruptedException;
import com.lanritec.platform.executor.jobscheduler.scheduler.Job;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobStatus;
import com.lanritec.platform.executor.jobscheduler.util.Time;

import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

public class JobRunTimeImpl extends JobExecutionTemplate {
    private static final long serialVersionUID = 795200015161618328L;
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final transient LogHelper oLog;
    private final Job job;
    private Timer timer;
    /**
     * Volatile so a cancel from one thread is seen by the thread running the job; it is checked
     * both in run and in shouldExecute.
     */
    private volatile boolean cancelled = false;
    /**
     * Once set by handleException it stays true until reset, so every later run ends as FAILED.
     */
    private boolean inErroneousState;
    private Throwable lastRunException;
    private Time lastRunStart;
    private Time lastRunEnd;
    private Time currentRunStart;
    private final transient AtomicReference<JobStatus> status = new AtomicReference<>(JobStatus.NEW);

    public JobRunTimeImpl(Job job, Timer timer) {
        this(job, timer, JOBSCHEDULER_LIFECYCLE_LOGGER);
    }

    @VisibleForTesting
    JobRunTimeImpl(Job job, Timer timer, LogHelper oLog) {
        this.job = job;
        this.timer = timer;
        this.oLog = oLog;
    }

    @Override
    public void beforeExecute() {
        currentRunStart = Time.getCurrentTime(getTimer());
    }

    @Override
    public boolean shouldExecute() {
        return !isCancelled();
    }

    @Override
    public void execute() {
        // Forced transition: the status becomes RUNNING even from an unexpected value such as
        // CANCELLED or RUNNING, which is only logged as an error.
        validateAndSetStatus(JobStatus.RUNNING, EnumSet.of(JobStatus.NEW, JobStatus.SCHEDULED, JobStatus.COMPLETED, JobStatus.FAILED), true);
        job.execute();
    }

    @Override
    public void handleException(Throwable ex) {
        // Errors that canRecoverFromException accepts leave the error state untouched, so this run
        // can still end COMPLETED unless an earlier run already set it.
        if (!canRecoverFromException(ex)) {
            setErroneousState(ex);
        }
    }

    @Override
    public void afterExecute(JobRunTime job) {
        // Copies the start stamped by beforeExecute before clearing it, so getCurrentRunStart
        // returns null again once the run is over.
        lastRunStart = currentRunStart;
        lastRunEnd = Time.getCurrentTime(getTimer());
        currentRunStart = null;
        markJobCompleted();
    }

    /**
     * Not forced: from RUNNING, SCHEDULED or CANCELLED the status becomes FAILED or COMPLETED,
     * while from NEW, COMPLETED or FAILED the value is kept and an error is logged.
     */
    private void markJobCompleted() {
        validateAndSetStatus(isInErroneousState() ? JobStatus.FAILED : JobStatus.COMPLETED,
            EnumSet.of(JobStatus.RUNNING, JobStatus.SCHEDULED,JobStatus.CANCELLED),
                false);
    }

    /**
     * Returns the instance to NEW without touching the run-time stamps; the scheduler treats a
     * stored job in NEW as one that may be stored and scheduled again directly.
     */
    @Override
    public void reset() {
        cancelled = false;
        status.set(JobStatus.NEW);
        inErroneousState = false;
        lastRunException = null;
    }

    @Override
    public String getJobId() {
        return job.getId();
    }



    @Override
    public void cancel() {
        cancelled = true;

        if (JOBSCHEDULER_LIFECYCLE_LOGGER.isDebugEnabled())
            JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Canceling job [" + getJobId() + "].");
        // A run already in progress is not interrupted; only the flag and status change, so the
        // next call to run is skipped.
        if (getCurrentRunStart() != null) {
            if (JOBSCHEDULER_LIFECYCLE_LOGGER.isDebugEnabled())
                JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Current run of job [" + getJobId() + "] has already started. The job will get cancelled from next run");
        }
        status.set(JobStatus.CANCELLED);
    }

    private void setErroneousState(Throwable exception) {
        inErroneousState = true;
        lastRunException = exception;
    }

    /**
     * Counts as recoverable when the cause's stack trace text contains the phrase checked here, or
     * when the exception is a PRInterruptedException or an OutOfMemoryError; a Throwable with no
     * cause is judged by its type alone.
     */
    private boolean canRecoverFromException(Throwable ex) {
        boolean canRecover = false;
        if ((ex.getCause() != null && (StackTrace.getStackTrace(ex.getCause()).contains("Terminated manually")))
                || ex instanceof PRInterruptedException || ex instanceof OutOfMemoryError) {
            canRecover = true;
        }
        return canRecover;
    }

    @Override
    public boolean isInErroneousState() {
        return inErroneousState;
    }

    protected Timer getTimer() {
        return timer;
    }

    @Override
    public Calendar getLastRunStart() {
        return lastRunStart != null ? lastRunStart.toCalendar() : null;
    }

    @Override
    public Calendar getLastRunEnd() {
        return lastRunEnd != null ? lastRunEnd.toCalendar() : null;
    }

    @Override
    public Calendar getCurrentRunStart() {
        return currentRunStart!= null ? currentRunStart.toCalendar() : null;
    }

    @Override
    public Throwable getLastRunException() {
        return lastRunException;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public JobStatus getStatus() {
        return status.get();
    }

    @Override
    public String getBatchRequestorIdForTracing() {
        // This and the next three query methods are not supported here and always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isTraceNow() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isJobRunning() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Calendar getNextRunStart() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean markJobStatusScheduled() {
        // Returns true only when the old status was NEW, COMPLETED or FAILED; from RUNNING,
        // SCHEDULED or CANCELLED the status is left as is and false is returned.
        return validateAndSetStatus(JobStatus.SCHEDULED, EnumSet.of(JobStatus.NEW, JobStatus.COMPLETED, JobStatus.FAILED), false);
    }

    @Override
    public String toString() {
        return createStringHelper().toString();
    }

    @Override
    protected MoreObjects.ToStringHelper createStringHelper() {
        return super.createStringHelper().add("job", job).add("cancelled", cancelled)
                .add("inErroneousState", inErroneousState).add("lastRunException", lastRunException).add("lastRunStart", lastRunStart)
                .add("lastRunEnd", lastRunEnd).add("currentRunStart", currentRunStart).add("status", status);
    }

    /**
     * Validate old status against allowedStatus.
     *
     * @param newStatus      new status intended to be set on the instance
     * @param allowedStatus set of expected old status
     * @param forceSet       set will happen irrespective of validation
     * @return validate result
     */
    private boolean validateAndSetStatus(JobStatus newStatus, Collection<JobStatus> allowedStatus, boolean forceSet) {
        // Example: with allowed {NEW, SCHEDULED, COMPLETED, FAILED}, new status RUNNING and force
        // on, a current CANCELLED is logged and replaced by RUNNING, yet false is returned because
        // the old value was not allowed. accumulateAndGet may re-run the function if another
        // thread changes the status meanwhile, so oldStatus ends up holding the value seen on the
        // attempt that was applied.
        AtomicReference<JobStatus> oldStatus = new AtomicReference<>();
        status.accumulateAndGet(newStatus, (current, next) -> {
            oldStatus.set(current);
            if (allowedStatus.contains(current)) {
                return next;
            }
            oLog.error("Job[%s] has unexpected state %s <> %s. %s transition from %s to %s.", getJobId(), allowedStatus, current, forceSet ? "Force" : "Skip", current, next);
            return forceSet ? next : current;
        });

        return allowedStatus.contains(oldStatus.get());
    }
}
