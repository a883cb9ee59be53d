/*
 * Wraps each submitted Job in a JobRunTimeImpl and, depending on the entry point, in decorators
 * for recurring, cluster-level or startup runs. It then records the job in the job store and hands
 * it to the scheduled service with a delay. The store held by the resources adapter is the shared
 * state: lookups, reschedule and cancel all find jobs there by id, and whether a job is stored
 * decides its path through schedule. A volatile shutdown flag, once set, makes scheduling and
 * cancelling throw SchedulerException. Jobs already stored with a status other than NEW are
 * rescheduled only under a per-job lock.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEvent;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventListener;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventType;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.runtime.JobRuntimeDetailsProvider;
import com.lanritec.platform.executor.jobscheduler.scheduler.Job;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobConstants;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobStatus;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerException;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;
import com.lanritec.platform.executor.jobscheduler.util.CleanUpJobSchedulerStore;
import com.lanritec.platform.executor.jobscheduler.util.CleanupClusterLevelSchedulers;
import com.lanritec.platform.executor.jobscheduler.util.ClusterUtilities;
import com.lanritec.platform.executor.jobscheduler.util.Time;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class SchedulerServiceImpl implements SchedulerService, JobRuntimeDetailsProvider {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private volatile boolean shutdown;
    private final ClusterUtilities cluster;
    private final Timer timer;
    private final SchedulerResourcesAdapter resourceAdapter;
    private EventDispatcher dispatcher;
    /**
     * Passed to every ScheduledJobDecorator this service creates, so those decorators and
     * scheduledDeffered use the same lock registry.
     */
    private LockSpportUtil lockSpportUtil = new LockSpportUtil();

    @Inject
    public SchedulerServiceImpl(ClusterUtilities cluster, Timer timer, SchedulerResourcesAdapter schedulerResource, EventDispatcher eventDispatcher) {
        this.resourceAdapter = schedulerResource;
        this.timer = timer;
        this.cluster = cluster;
        this.dispatcher = eventDispatcher;

        // Registers cleanup for cluster-level schedulers and for the job store on cluster
        // membership changes; because this is done in the constructor, it happens once per service
        // instance.
        cluster.addMembershipListener(new CleanupClusterLevelSchedulers(cluster));
        cluster.addMembershipListener(new CleanUpJobSchedulerStore(resourceAdapter.getJobStore()));
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Jobscheduler created ");
    }

    @Override
    public void scheduleOneTimeRun(Job job) {
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace("About to adhoc-job schedule\n%s",job);
        // One-time runs are not put in the job store and skip the new-versus-existing check that
        // schedule makes.
        JobExecutionTemplate simpleJob = createSimpleJob(job);
        scheduleAdhocRun(simpleJob);
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Adhoc job scheduled to run\n%s", simpleJob);
    }

    @Override
    public JobRunTime scheduleAtStartup(Job job) {
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace("About to startup-job schedule\n%s",job);
        // The startup decorator is scheduled with a null pattern, so its delay is computed from
        // the timer's current time.
        JobRunTime simpleJob = new StartupJobDecorator(createSimpleJob(job), this);
        schedule(simpleJob, null);
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Startup job scheduled to run\n%s", simpleJob);
        return simpleJob;
    }

    @Override
    public JobRunTime schedule(Job job, RecurrencePattern recurrencePattern) {
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace("About to node-job schedule\n%s\n%s",job, recurrencePattern);
        JobExecutionTemplate scheduledJob = createScheduledJob(job, recurrencePattern);
        schedule(scheduledJob, recurrencePattern);
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Job scheduled at node level\n%s", scheduledJob);
        return scheduledJob;
    }

    @Override
    public JobRunTime scheduleAtClusterLevel(Job job, RecurrencePattern recurrencePattern) {
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace("About to cluster-job schedule\n%s\n%s", job, recurrencePattern);
        JobExecutionTemplate clusterScheduledJob = createClusterScheduledJob(job, recurrencePattern);
        schedule(clusterScheduledJob, recurrencePattern);
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Job scheduled at cluster level\n%s",clusterScheduledJob);
        return clusterScheduledJob;
    }

    private JobExecutionTemplate createClusterScheduledJob(Job job, RecurrencePattern recurrencePattern) {
        JobExecutionTemplate scheduledJob = createScheduledJob(job, recurrencePattern);
        // Cluster jobs get two layers: ClusterJobDecorator around a ScheduledJobDecorator around
        // the plain JobRunTimeImpl.
        return new ClusterJobDecorator(scheduledJob, recurrencePattern, timer, cluster);
    }

    private JobExecutionTemplate createScheduledJob(Job job, RecurrencePattern recurrencePattern) {
        JobExecutionTemplate simpleJob = createSimpleJob(job);
        return new ScheduledJobDecorator(simpleJob, recurrencePattern, this, resourceAdapter.getJobStore(), lockSpportUtil);
    }

    private JobRunTimeImpl createSimpleJob(Job job) {
        return new JobRunTimeImpl(job, timer);
    }

    private void scheduleAdhocRun(JobRunTime scheduledJob) {
        if (!isShutdown()) {
            resourceAdapter.getScheduledService().scheduleAdhocRun(scheduledJob);
            JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.info("Scheduling job [%s] for adhoc run." , scheduledJob.getJobId() );
        } else {
            throw new SchedulerException("Cannot schedule Job with Job ID" + scheduledJob.getJobId() + ", as the executor service has been shutdown.");
        }
    }

    @VisibleForTesting
    public void schedule(JobRunTime scheduledJob, RecurrencePattern recurrencePattern) {
        if (!isShutdown()) {
            // A null pattern means run now; otherwise the pattern's next run time is converted,
            // and the delay is the time left until it in milliseconds.
            Time nextRunTime = resolveNextRunTime(recurrencePattern);
            long delay = nextRunTime.getTimeLeft(timer, TimeUnit.MILLISECONDS);
            // A job absent from the store, or stored with status NEW, is stored and scheduled
            // directly; any other stored status goes through the locked path.
            if (isNewJobOrreScheduledExistingJob(scheduledJob.getJobId())) {
                // storeJob returning false means the store did not accept the job, and the
                // scheduled service is not called.
                boolean isScheduled = resourceAdapter.getJobStore().storeJob(scheduledJob, recurrencePattern);
                if (isScheduled) {
                    resourceAdapter.getScheduledService().schedule(scheduledJob, delay, TimeUnit.MILLISECONDS);
                    JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.info("Scheduling job [%s] for next run at %s, with a delay of %d milli seconds." ,
                            scheduledJob.getJobId(), nextRunTime.toString(), delay);
                } else {
                    JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.warn("Ski job [%s] schedule.\n%s", scheduledJob.getJobId(), scheduledJob);
                }
            } else {
                // This message is logged whether or not scheduledDeffered actually scheduled the
                // job.
                scheduledDeffered(scheduledJob, recurrencePattern, delay);
                JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.info("Scheduling job [%s] for next run at %s, with a delay of %d milli seconds." ,
                        scheduledJob.getJobId(), nextRunTime.toString(), delay);
            }

        } else {
            throw new SchedulerException("Cannot schedule Job with Job ID" + scheduledJob.getJobId() + ", as the executor service has been shutdown.");
        }
    }

    @Override
    public void reSchedule(String jobID, RecurrencePattern recurrencePattern) {
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace("About to reschedule job  %s\n%s",jobID, recurrencePattern);

        // Reschedules the instance found in the store, with its decorators, rather than building a
        // new one; an unknown id only logs a warning.
        JobRunTime simpleJob = getJobRunTimeByJobId(jobID);
        if (simpleJob != null) {
            schedule(simpleJob, recurrencePattern);
        } else {
            JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.warn("Not able to retrieve job with %s to schedule. It might be cancelled.",jobID);
        }
    }

    @Override
    public void cancelJob(String jobId) {
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace("About to cancel job %s",jobId);

        JobRunTime simpleJob = getJobRunTimeByJobId(jobId);
        if (simpleJob != null) {
            cancel(simpleJob);
        } else {
            JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.error("No job with jobId: '%s' found to be cancelled.",jobId);
        }
    }

    @VisibleForTesting
    public void cancel(JobRunTime scheduledJob) {
        if (!isShutdown()) {
            // The job is marked cancelled before the running check, so a job left queued because
            // it counts as running still carries the cancel flag.
            scheduledJob.cancel();
            // A job whose status reads RUNNING or SCHEDULED right after its cancel call stays in
            // the store and the queue, and only a warning is logged.
            if (!isJobRunning(scheduledJob)) {
                resourceAdapter.getJobStore().removeJob(scheduledJob);
                resourceAdapter.getScheduledService().remove(scheduledJob);
                JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Removing job [%s] from queue.\n%s", scheduledJob.getJobId(), scheduledJob);
            } else {
                JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.warn("Job cancellation has failed. Job is still running.\n%s", scheduledJob);
            }

        } else {
            throw new SchedulerException("Cannot remove Job with Job ID" + scheduledJob.getJobId() + ", as the executor service has been shutdown.");
        }
    }

    @Override
    public void shutDown() {
        this.shutdown = true;
        // Sets the flag before shutting down resources so that new schedule calls are refused from
        // this point on; awaitTerminationAfterShutdown differs only in passing true to the
        // adapter.
        resourceAdapter.shutDown(false);
    }

    @Override
    public void awaitTerminationAfterShutdown() {
        this.shutdown = true;
        resourceAdapter.shutDown(true);
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public JobRunTime getJobRunTimeByJobId(String aJobID) {
        return resourceAdapter.getJobStore().retrieveJobByJobId(aJobID);
    }

    public Timer getTimer() {
        return timer;
    }

    @Override
    public void registerListener(JobSchedulerEventType type, JobSchedulerEventListener handler) {
        dispatcher.subscribe(type, handler);
    }

    @Override
    public Map<String, List<String>> getAllScheduledJobWithNodeId() {
        return resourceAdapter.getJobStore().getAllScheduledJobWithNodeId();
    }

    @Override
    public JobRunTime getJobRunTimeOfANode(String aJobId, String aNodeId) {
        return resourceAdapter.getJobStore().getscheduledInfoFor(aJobId, aNodeId);
    }

    @Override
    public int getCountOfScheduledJobsOnCurrentNode() {
        return resourceAdapter.getJobStore().getCountOfScheduledJobsOnCurrentNode();
    }

    /**
     * Only JobSchedulerNotificationException is caught: it is logged once, then each exception it
     * collected is logged with the event type; other runtime exceptions reach the caller.
     */
    public void notify(JobSchedulerEvent event) {
        try {
            dispatcher.notify(event);
        } catch (JobSchedulerNotificationException e) {
            JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.error("Event processing failed ", e);

            for (Exception current : e.getExceptions()) {
                JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.error(event.getType() + " Event processing failed with following exceptions ", current);
            }

        }
    }

    /**
     * SCHEDULED counts as running here, so a job waiting in the queue is treated the same as one
     * executing; a null value is not running.
     */
    private boolean isJobRunning(JobRunTime value) {
        return value != null && (JobStatus.RUNNING == value.getStatus() || JobStatus.SCHEDULED == value.getStatus());
    }

    private void scheduledDeffered(JobRunTime scheduledJob, RecurrencePattern recurrencePattern, long delay) {
        // The lock is released in finally even if storing or scheduling throws; LockFor is called
        // outside the try, so a failure there leaves nothing to close.
        LockSpportUtil.LockObject lock = lockSpportUtil.LockFor(scheduledJob.getJobId());
        try {
            synchronized (lock) {
                // The running check is made while holding the job's lock; a job that is RUNNING or
                // SCHEDULED is left alone without any log.
                if (!isJobRunning(scheduledJob)) {
                    boolean isScheduled = resourceAdapter.getJobStore().storeJob(scheduledJob, recurrencePattern);
                    if (isScheduled) {
                        resourceAdapter.getScheduledService().schedule(scheduledJob, delay, TimeUnit.MILLISECONDS);
                    }
                }
            }
        } finally {
            lock.close();
        }


    }

    /**
     * Looks the id up in the store; a missing entry and one reset to NEW both count as schedulable
     * without the lock.
     */
    private boolean isNewJobOrreScheduledExistingJob(String jobId) {
        JobRunTime simpleJob = getJobRunTimeByJobId(jobId);
        return simpleJob == null || JobStatus.NEW == simpleJob.getStatus() ;
    }

    private Time resolveNextRunTime(RecurrencePattern recurrencePattern) {
        // Called before the store check, so the pattern is asked for its next run time even when
        // the job is then skipped.
        return null == recurrencePattern ? Time.getCurrentTime(getTimer()) :  Time.valueOf(recurrencePattern.getNextRunTime());
    }

}
