package com.lanritec.platform.executor.jobscheduler;

import com.google.common.base.Optional;

import java.util.Map;
import java.util.Set;

/**
 * What is known of the job scheduler rules registered on this node.
 */
public interface JobInformationProvider {
    Map<String, JobSummary> getAllResolvedJobsInfo();

    Set<String> getAssociatedNodeTypes(String aJobId);

    boolean isJobRuleStatusEnabled(String aJobName);

    Optional<JobSummary> getJobSummary(String jobName);
}
