package com.lanritec.platform.executor.jobscheduler.runtime;

import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;

import java.util.List;
import java.util.Map;

/**
 * Answers what is scheduled: on this node and, through the distributed job info, on each node.
 */
public interface JobRuntimeDetailsProvider {
    JobRunTime getJobRunTimeByJobId(String aJobID);

    Map<String, List<String>> getAllScheduledJobWithNodeId();

    JobRunTime getJobRunTimeOfANode(String aJobId, String aNodeId);

    int getCountOfScheduledJobsOnCurrentNode();
}
