/*
 * Runs job runs on a pool of daemon threads named JobScheduler-1, JobScheduler-2 and so on, and
 * records each delayed run by its job so that remove can cancel it before it starts. A delayed run
 * deletes its own entry as it begins, so a later remove finds nothing and returns false. Ad hoc
 * runs are submitted at once and never recorded, so remove cannot reach them.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The threads that run scheduled jobs; a queued run can be taken off by its job.
 */
public class JobScheduledExecutorService extends ScheduledThreadPoolExecutor {
    private final Map<JobRunTime, Future<?>> queued = new ConcurrentHashMap<>();

    public JobScheduledExecutorService(int aThreads) {
        super(aThreads, new NamedDaemons());
        // Delayed runs that are still waiting at shutdown are dropped rather than run.
        setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // A cancelled run leaves the work queue at once instead of staying there until its delay
        // ends.
        setRemoveOnCancelPolicy(true);
    }

    public void schedule(JobRunTime aJob, long aDelay, TimeUnit aUnit) {
        // Scheduling the same job again replaces its map entry, so remove can then cancel only the
        // latest run.
        queued.put(aJob, schedule(() -> {
            queued.remove(aJob);
            aJob.run();
        }, aDelay, aUnit));
    }

    public void scheduleAdhocRun(JobRunTime aJob) {
        submit(aJob);
    }

    public boolean remove(JobRunTime aJob) {
        Future<?> future = queued.remove(aJob);
        // cancel(false) never interrupts a run that has started, and it returns false once the run
        // has begun or finished.
        return future != null && future.cancel(false);
    }

    private static final class NamedDaemons implements java.util.concurrent.ThreadFactory {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable aRunnable) {
            Thread thread = new Thread(aRunnable, "JobScheduler-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
