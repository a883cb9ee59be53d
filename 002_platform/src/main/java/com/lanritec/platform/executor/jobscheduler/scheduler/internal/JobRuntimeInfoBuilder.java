/*
 * A fluent builder for a read-only snapshot of a scheduled job: set the name and next run start in
 * any order, then call build. The snapshot answers JobRunTime queries with fixed values: the name
 * as job id, scheduled and running, never cancelled or in error, and no last or current run times.
 * Actions it cannot take, namely run, cancel and the two tracing queries, throw
 * UnsupportedOperationException.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.google.common.base.MoreObjects;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobStatus;

import java.util.Calendar;

/**
 * Builds the job info that a node publishes to the cluster for a job it has scheduled: its name and
 * next run start. A published job is scheduled (running) on its node.
 */
class JobRuntimeInfoBuilder {
    /**
     * Fields left unset stay null and pass into the built info as they are, because build does not
     * check them.
     */
    private String jobName;
    private Calendar nextRunStart;

    JobRuntimeInfoBuilder jobName(String aJobName) {
        jobName = aJobName;
        return this;
    }

    JobRuntimeInfoBuilder nextRunStart(Calendar aNextRunStart) {
        nextRunStart = aNextRunStart;
        return this;
    }

    /**
     * Each call creates a new info from the current values, so one builder can produce several
     * infos, and later setter calls do not change infos already built.
     */
    JobRunTime build() {
        return new JobRuntimeInfo(jobName, nextRunStart);
    }

    /** The published info; it cannot run or be cancelled. */
    static final class JobRuntimeInfo implements JobRunTime {
        private static final long serialVersionUID = 1L;
        private final String jobName;
        /**
         * This is the caller's Calendar object itself, passed through the builder without a copy,
         * so later changes to it show through.
         */
        private final Calendar nextRunStart;

        JobRuntimeInfo(String aJobName, Calendar aNextRunStart) {
            jobName = aJobName;
            nextRunStart = aNextRunStart;
        }

        @Override
        public String getJobId() {
            return jobName;
        }

        @Override
        public Calendar getNextRunStart() {
            return nextRunStart;
        }

        @Override
        public boolean isJobRunning() {
            // Reports running for every published info, whatever its next run start holds.
            return true;
        }

        @Override
        public void run() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void cancel() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public JobStatus getStatus() {
            return JobStatus.SCHEDULED;
        }

        @Override
        public boolean isInErroneousState() {
            return false;
        }

        @Override
        public Throwable getLastRunException() {
            return null;
        }

        @Override
        public Calendar getLastRunStart() {
            return null;
        }

        @Override
        public Calendar getLastRunEnd() {
            return null;
        }

        @Override
        public Calendar getCurrentRunStart() {
            return null;
        }

        @Override
        public String getBatchRequestorIdForTracing() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isTraceNow() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            // The next run start is shown as a Date, or as null when none was set.
            return MoreObjects.toStringHelper(this).add("job", jobName).add("nextRunStart", nextRunStart == null ? null : nextRunStart.getTime()).toString();
        }
    }
}
