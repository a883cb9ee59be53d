/*
 * Answers read-only queries about registered jobs by looking them up in RegisteredJobs and turning
 * each JobScheduleConfig into a JobSummary. Single-job lookups upper-case the name first, so
 * callers may pass any case, but a null name fails with NullPointerException. The bulk queries
 * rebuild their maps from the resolved jobs on every call, and nothing is cached here.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.executor.jobscheduler.JobInformationProvider;
import com.lanritec.platform.executor.jobscheduler.JobSummary;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class JobInformationProviderImpl implements JobInformationProvider{
    private static final String VERSION = "$Id$";

    static final LogHelper oLog = new LogHelper("JobSchedulerLifecycle");

    private RegisteredJobs registeredJobs;

    @Inject
    public JobInformationProviderImpl(RegisteredJobs registeredJobs) {
        this.registeredJobs = registeredJobs;
    }

    @Override
    public Map<String, JobSummary> getAllResolvedJobsInfo() {
        // Keys are copied unchanged from the resolved-jobs map, so they cannot collide in toMap.
        return registeredJobs.getAllResolvedJobsInfo()
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> toSummary(e.getValue())));
    }

    @Override
    public Set<String> getAssociatedNodeTypes(String aJobId) {
        // Builds the node-type map for every resolved job only to read one entry, and an unknown
        // id yields null. Collectors.toMap rejects null values, so a single resolved job with null
        // node types makes this call throw.
        return getAssociatedNodeTypesForResolvedJobs().get(aJobId.toUpperCase());
    }

    @Override
    public boolean isJobRuleStatusEnabled(String aJobName) {
        JobScheduleConfig jobConfig = registeredJobs.getRegisterJob(aJobName.toUpperCase());
        boolean isJobRuleStatusEnabled;
        // An unknown name is logged and reported as disabled, so callers cannot tell it apart from
        // a job that exists but is switched off.
        if (null == jobConfig) {
            oLog.error("Unable to fetch \"%s\" job info from Regisetred Jobs , Reason could be invalid Job Name", aJobName);
            isJobRuleStatusEnabled = false;
        } else {
            isJobRuleStatusEnabled = jobConfig.isEnabled();
        }
        return isJobRuleStatusEnabled;
    }

    @Override
    public Optional<JobSummary> getJobSummary(String jobName) {
        final JobScheduleConfig jobScheduleConfig = registeredJobs.getRegisterJob(jobName.toUpperCase());
        // For example, "nightly" is looked up as "NIGHTLY"; if no job is registered under that
        // key, the result is Guava's absent Optional rather than null.
        return jobScheduleConfig == null ? Optional.absent() : Optional.of(toSummary(jobScheduleConfig));
    }

    /**
     * The enabled flag is passed on as the string "true" or "false", and the applicability as its
     * value.
     */
    private JobSummary toSummary(JobScheduleConfig jobScheduleConfig) {
        return new JobSummaryImpl(
                jobScheduleConfig.getRuleSet(),
                jobScheduleConfig.isRulesetLocked(),
                jobScheduleConfig.getName(),
                jobScheduleConfig.getScheduleName(),
                String.valueOf(jobScheduleConfig.isEnabled()),
                jobScheduleConfig.getApplicable().getValue(),
                jobScheduleConfig.isStartup(),
                jobScheduleConfig.getAssociatedNodeTypes(),
                jobScheduleConfig.getHandle());
    }

    private Map<String, Set<String>> getAssociatedNodeTypesForResolvedJobs() {
        return registeredJobs.getAllResolvedJobsInfo()
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        e -> e.getValue().getAssociatedNodeTypes()));
    }
}
