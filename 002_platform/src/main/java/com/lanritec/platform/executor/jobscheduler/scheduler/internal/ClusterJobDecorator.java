/*
 * Wraps a job run time so that each due run first asks the cluster utilities whether this node is
 * the oldest member. On any other node the run is skipped with a debug log, and the wrapped job's
 * own shouldExecute is never asked. Everything else is forwarded by JobDecorator. The recurrence
 * pattern is kept only for toString.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobConstants;
import com.lanritec.platform.executor.jobscheduler.util.ClusterUtilities;
import com.lanritec.platform.executor.jobscheduler.util.Time;

/**
 * A job that runs on one node of the cluster: each node keeps it scheduled, and a run goes ahead
 * only on the cluster's oldest member.
 */
class ClusterJobDecorator extends JobDecorator {
    private static final long serialVersionUID = 1L;
    private final RecurrencePattern recurrencePattern;
    /**
     * The timer and the cluster utilities are transient, so they are not serialized with the job.
     */
    private final transient Timer timer;
    private final transient ClusterUtilities cluster;

    ClusterJobDecorator(JobExecutionTemplate aJob, RecurrencePattern aPattern, Timer aTimer, ClusterUtilities aCluster) {
        super(aJob);
        recurrencePattern = aPattern;
        timer = aTimer;
        cluster = aCluster;
    }

    @Override
    boolean shouldExecute() {
        if (!cluster.isOldestMember()) {
            JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Cluster-level job [%s] skipped its run at %s: another node runs it.", getJobId(),
                    Time.getCurrentTime(timer));
            return false;
        }
        return super.shouldExecute();
    }

    @Override
    public String toString() {
        return createStringHelper().add("job", delegate).add("pattern", recurrencePattern).toString();
    }
}
