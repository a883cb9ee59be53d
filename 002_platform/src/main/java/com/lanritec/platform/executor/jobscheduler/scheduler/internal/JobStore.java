/*
 * Declares what a job store offers: storing a job with its recurrence pattern, removing it,
 * looking up a job, its pattern or its per-node info by job id, clearing all jobs or those of one
 * node, and counting the jobs on the current node. Implementations must be serializable.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Keeps the jobs scheduled on this node and publishes them to the cluster.
 */
public interface JobStore extends Serializable {
    boolean storeJob(JobRunTime aNewJob, RecurrencePattern recurrencePattern);

    boolean removeJob(JobRunTime aRuntimeJob);

    JobRunTime retrieveJobByJobId(String aJobId);

    void clearAll();

    void clearAllScheduledJobsOfNode(String aNodeId);

    Map<String, List<String>> getAllScheduledJobWithNodeId();

    boolean isJobTemporarilyDisabled(String jobId);

    JobRunTime getscheduledInfoFor(String aJobId, String aNodeId);

    Optional<DistributedMap<String, JobRunTime>> findDistributedMap();

    RecurrencePattern getRecurrencePattern(String jobId);

    int getCountOfScheduledJobsOnCurrentNode();
}
