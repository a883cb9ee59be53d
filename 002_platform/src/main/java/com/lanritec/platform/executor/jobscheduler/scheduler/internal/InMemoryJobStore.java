package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.cluster.Cluster;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMapController;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobConstants;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobStatus;
import com.lanritec.platform.executor.util.map.updater.DistributedMapUpdater;
import com.lanritec.platform.executor.util.map.updater.cleaner.RemoveDistributedMapEntryCleaner;
import com.lanritec.platform.executor.util.map.updater.extractor.NodeIdFromEntryExtractor;
import com.lanritec.platform.executor.util.map.updater.filter.IgnoreCaseMembershipFilter;
import com.lanritec.platform.servicediscovery.internal.Member;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

/**
 * Default in-memory implementation of JobStore.
 * <p>
 * Job run time information is additionally published to a distributed map.
 * </p>
 */
public class InMemoryJobStore implements JobStore {
    private static final long serialVersionUID = 1L;

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Name of the distributed map shared by all nodes, holding one entry per job and node.
     */
    static final String DISTRIBUTED_JOB_INFO = "default";

    private static final String DELIMITERSEPARATOR = ":";

    /**
     * Local maps use the upper-cased job id. Distributed keys are "JOBID:NODEID" upper-cased; for
     * example, job "purge" on node "n1" gives "PURGE:N1".
     */
    private final ConcurrentMap<String, JobRunTime> scheduledJobs = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, RecurrencePattern> recurrencePatternMap = new ConcurrentHashMap<>();

    private final Cluster prCluster;
    private final ServiceDiscovery serviceDescovery;
    private final DistributedMapController distributedMapController;

    @Inject
    public InMemoryJobStore(Cluster prCluster, ServiceDiscovery serviceDescovery, DistributedMapController distributedMapController) {
        super();
        this.prCluster = prCluster;
        this.serviceDescovery = serviceDescovery;
        this.distributedMapController = distributedMapController;
    }

    @Override
    public boolean storeJob(JobRunTime aNewJob, RecurrencePattern recurrencePattern) {
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace("[JobStore]About to store job\n%s\n%s", aNewJob, recurrencePattern);

        // The new job replaces the old one before the old status is checked. The replaced entry's
        // status decides the result.
        JobRunTime value = scheduledJobs.put(aNewJob.getJobId().toUpperCase(), aNewJob);

        // Published even if the previous job turns out to be still running. nextRunStart is null
        // when there is no pattern.
        storeToDistributedMap(aNewJob, getNextRunTime(recurrencePattern));

        // A null pattern leaves any earlier pattern for this id in place.
        if (recurrencePattern != null) {
            recurrencePatternMap.put(aNewJob.getJobId().toUpperCase(), recurrencePattern);
        }

        // Returns false when the replaced job was SCHEDULED or RUNNING. The new job stays stored
        // but is not marked scheduled.
        boolean isNotRunning = !isJobIsRunning(value);
        if (isNotRunning) {
            isNotRunning = markJobStatusToSchedule(aNewJob);
        } else {
            JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.warn("[JobStore]Job is still running\n%s", value);

        }
        dumpState();
        return isNotRunning;
    }

    /**
     * gets the next run time from recurrence pattern
     * 
     * @param recurrencePattern
     *            pattern of the job, may be null
     * @return calendar, or null if there is no pattern
     */
    private Calendar getNextRunTime(RecurrencePattern recurrencePattern) {
        Calendar nextRuntime = null;
        if (recurrencePattern != null) {
            nextRuntime = recurrencePattern.getNextRunTime();
        }

        return nextRuntime;
    }

    /**
     * Marks the job status as scheduled.
     *
     * @return result of marking the job as scheduled
     */
    private static boolean markJobStatusToSchedule(JobRunTime aNewJob) {

        // Every job passed to storeJob must be a JobExecutionTemplate, or this throws
        // ClassCastException.
        JobExecutionTemplate executionTemplate = (JobExecutionTemplate) aNewJob;
        return executionTemplate.markJobStatusScheduled();
    }

    /**
     * Check for job is running.
     * 
     * @param value
     *            previously stored job, may be null
     * @return true, if job is scheduled or running
     */
    private boolean isJobIsRunning(JobRunTime value) {

        if (value == null) {
            return false;
        }

        JobStatus status = value.getStatus();
        return JobStatus.SCHEDULED == status || JobStatus.RUNNING == status;
    }

    @Override
    public boolean removeJob(JobRunTime aRuntimeJob) {
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace("[JobStore]About to remove job\n%s", aRuntimeJob);

        // The local entries and this node's distributed entry are removed regardless. The result
        // reports only whether a local job existed.
        JobRunTime value = scheduledJobs.remove(aRuntimeJob.getJobId().toUpperCase());
        recurrencePatternMap.remove(aRuntimeJob.getJobId().toUpperCase());

        removeFromDistributedMap(aRuntimeJob);
        dumpState();
        return value != null;
    }

    @Override
    public JobRunTime retrieveJobByJobId(String aJobId) {
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace("[JobStore]About to retrieve job %s", aJobId);

        // A null id throws NullPointerException.
        JobRunTime job = scheduledJobs.get(aJobId.toUpperCase());
        if (null == job) {
            JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.warn("[JobStore]Requested job is missing %s", aJobId);
            dumpState();
        } else {
            JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace("[JobStore]Requested job is present %s", job);
        }
        return job;
    }

    @Override
    public void clearAll() {
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace("[JobStore]About to clearAll");
        scheduledJobs.clear();
        recurrencePatternMap.clear();
        // Only this node's distributed entries are cleared. Entries of other nodes remain.
        clearAllScheduledJobsOfNode(getNodeId());
        dumpState();
    }

    @Override
    public void clearAllScheduledJobsOfNode(String aNodeId) {

        final DistributedMap<String, JobRunTime> jobsInfoMap = getDistributedMap();
        if (jobsInfoMap == null) {
            return;
        }
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Clearing Scheduled JobInfo of node %s. Before cleaning map state: %s.", aNodeId, jobsInfoMap);

        // Takes the part after the first ':' (index 1) of each key as the node id and compares it
        // ignoring case, since keys are stored upper-cased.
        final Predicate<Map.Entry<String, JobRunTime>> filter = new IgnoreCaseMembershipFilter<>(
                new NodeIdFromEntryExtractor<>(JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER, DELIMITERSEPARATOR, 1), () -> ImmutableList.of(aNodeId));

        new DistributedMapUpdater<>(filter, new RemoveDistributedMapEntryCleaner(JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER), JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER).accept(jobsInfoMap);

        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug("After cleaning map state: %s.", jobsInfoMap);
    }
    
    @Override
    public Map<String, List<String>> getAllScheduledJobWithNodeId() {
        final DistributedMap<String, JobRunTime> jobsInfoMap = getDistributedMap();
        if (jobsInfoMap == null) {
            // Returns null, not an empty map, when there is no distributed map, so callers must
            // check.
            return null;
        }

        final Map<String, List<String>> scheduledJobsWithNodeId = new HashMap<>();
        final Set<String> keySet = jobsInfoMap.keySet();
        for (String key : keySet) {
            addScheduledJobsWithNodeIds(scheduledJobsWithNodeId, key);
        }

        return scheduledJobsWithNodeId;
    }

    @Override
    public boolean isJobTemporarilyDisabled(String jobId) {
        final DistributedMap<String, JobRunTime> jobsInfoMap = getDistributedMap();
        // A missing map or entry counts as not disabled. Otherwise the job is disabled exactly
        // when its info says it is not running.
        if (jobsInfoMap == null) {
            return false;
        }

        final JobRunTime jobRunTimeInfo = jobsInfoMap.get(generateKey(jobId));
        if (jobRunTimeInfo == null) {
            return false;
        }

        return !jobRunTimeInfo.isJobRunning();
    }

    /**
     * Add job's name and nodeId to a map
     * 
     * @param scheduledJobsWithNodeId
     *            contains all of the jobs that is scheduled for
     * @param key
     *            key of distributed map
     */
    private void addScheduledJobsWithNodeIds(Map<String, List<String>> scheduledJobsWithNodeId, String key) {
        // Keys without ':' are skipped. Only the first two parts are used, so "A:B:C" yields job A
        // on node B.
        if (key.contains(DELIMITERSEPARATOR)) {
            final String[] split = key.split(DELIMITERSEPARATOR);
            // Job and node names come back upper-cased, as stored.
            final String jobName = split[0];
            final String nodeId = split[1];

            addScheduledJobIfNotPresent(scheduledJobsWithNodeId, jobName);

            scheduledJobsWithNodeId.get(jobName).add(nodeId);
        }
    }

    /**
     * add job's name to a map if it is not already inside of it
     * 
     * @param scheduledJobsWithNodeId
     *            all of the jobs that is scheduled for
     * @param jobName
     *            name of the job
     */
    private void addScheduledJobIfNotPresent(Map<String, List<String>> scheduledJobsWithNodeId, String jobName) {
        if (!scheduledJobsWithNodeId.containsKey(jobName)) {
            List<String> emptyList = new ArrayList<>();
            scheduledJobsWithNodeId.put(jobName, emptyList);
        }
    }

    @Override
    public JobRunTime getscheduledInfoFor(String aJobId, String aNodeId) {

        final DistributedMap<String, JobRunTime> jobsInfoMap = getDistributedMap();
        if (jobsInfoMap == null) {
            // Returns null both when there is no map and when there is no entry for the pair.
            return null;
        }

        return jobsInfoMap.get(generateKey(aJobId, aNodeId));
    }

    @Override
    public Optional<DistributedMap<String, JobRunTime>> findDistributedMap() {
        return Optional.ofNullable(getDistributedMap());
    }

    /**
     * returns the distributed map of job run time info
     * 
     * @return DistributedMap<String, JobRunTime>, or null without cluster or map controller
     */
    private DistributedMap<String, JobRunTime> getDistributedMap() {
        // Without a cluster or a map controller, all distributed operations become no-ops or
        // return null, false or empty.
        if ((prCluster == null) || (distributedMapController == null)) {
            return null;
        }

        return distributedMapController.getOrCreateDistributedMap(DISTRIBUTED_JOB_INFO, JobRunTime.class, -1);
    }

    /**
     * get access to the nodeid of the current node
     * 
     * @return node id
     */
    private String getNodeId() {
        // The node id must match the node part of the distributed keys.
        // clearAllScheduledJobsOfNode filters on it.
        Member member = (Member) serviceDescovery.getLocalMemberByServiceName("pega");
        return member.getAttribute(ClusterMember.Attribute.NAME);
    }

    /**
     * store pattern information of job into distributed map
     * 
     * @param aNewJob
     *            job to store
     * @param nextRunTime
     *            next run time of the job, may be null
     */
    private void storeToDistributedMap(JobRunTime aNewJob, Calendar nextRunTime) {
        final DistributedMap<String, JobRunTime> jobsInfoMap = getDistributedMap();
        if (jobsInfoMap != null) {
            final JobRunTime jobRunTimeInfo = buildJobRunTimeInfo(aNewJob, nextRunTime);
            // Keyed by job and this node, so each node keeps its own entry for the same job.
            jobsInfoMap.put(generateKey(aNewJob.getJobId(), getNodeId()), jobRunTimeInfo);
        }
    }

    /**
     * build the JobRunTime info object
     * 
     * @param aNewJob
     *            job to describe
     * @param nextRunTime
     *            next run time of the job, may be null
     * @return job run time info
     */
    private JobRunTime buildJobRunTimeInfo(JobRunTime aNewJob, Calendar nextRunTime) {
        // Only the name and next run start are published. The recurrence pattern stays local (see
        // getRecurrencePattern).
        final JobRuntimeInfoBuilder builder = new JobRuntimeInfoBuilder().jobName(aNewJob.getJobId()).nextRunStart(nextRunTime);

        return builder.build();
    }

    private void removeFromDistributedMap(JobRunTime job) {
        final DistributedMap<String, JobRunTime> jobsInfoMap = getDistributedMap();
        if (jobsInfoMap == null) {
            return;
        }

        jobsInfoMap.remove(generateKey(job.getJobId(), getNodeId()));
    }

    /**
     * create an upper case key to access DistributedMap
     * 
     * @param jobId
     *            job id
     * @return key
     */
    private String generateKey(String jobId) {
        return StringUtils.toUpperCase(null, jobId);
    }

    /**
     * create an upper case key to access DistributedMap
     * 
     * @param jobId
     *            job id
     * @param nodeId
     *            node id
     * @return key
     */
    private String generateKey(String jobId, String nodeId) {
        // A ':' inside the job id would shift the split in addScheduledJobsWithNodeIds and in the
        // node filter.
        return StringUtils.toUpperCase(null, jobId + DELIMITERSEPARATOR + nodeId);
    }

    /**
     * The recurrence pattern is not part of Job info that is stored in the distributed map.
     * 
     * @param jobId
     *            job id
     * @return recurrence pattern, or null if none is stored
     */
    @Override
    public RecurrencePattern getRecurrencePattern(String jobId) {
        // Upper-cases like storeJob, so the lookup ignores case. A null id throws
        // NullPointerException.
        return recurrencePatternMap.get(jobId.toUpperCase());
    }

    /**
     * Returns the number of jobs currently scheduled on the current Node
     * 
     * @return number of scheduled jobs
     */
    @Override
    public int getCountOfScheduledJobsOnCurrentNode() {
        // Counts local entries whatever their status, including jobs stored but not marked
        // scheduled.
        return scheduledJobs.size();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("jobs", scheduledJobs)
                .add("patterns", recurrencePatternMap)
                .toString();
    }

    /**
     * Dump state of the object to log
     */
    private void dumpState() {
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace("[JobStore] State:\n%s", this);
    }

}
