/*
 * Drives the registry's background tasks from one scheduled job that fires every second after a
 * ten-second delay. Each pass walks the heartbeat, the ephemeral entry cleaner and the failed
 * service cleaner in that order. It executes those whose shouldExecute returns true, so they share
 * one thread and a slow task delays the others. start schedules the job once, and shutdown stops
 * scheduling, shuts each task down and waits for the running pass to end.
 */
package com.lanritec.platform.serviceregistry.internal.database.tasks;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class TaskExecutor {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper log = new LogHelper(TaskExecutor.class);

    private final ScheduledExecutorService executor;
    private final ImmutableList<Task> tasks;
    private final AtomicBoolean initialized;

    @Inject
    public TaskExecutor(ScheduledExecutorService executor,
                        Heartbeat heartbeat,
                        EphemeralEntryCleaner ephemeralEntryCleaner,
                        FailedServiceCleaner failedServiceCleaner) {
        this.executor = executor;
        this.tasks = ImmutableList.of(
                heartbeat,
                ephemeralEntryCleaner,
                failedServiceCleaner
        );
        this.initialized = new AtomicBoolean(false);
    }

    public void start() {
        // compareAndSet means repeated start calls schedule only one job.
        if (initialized.compareAndSet(false, true)) {
            // At a fixed rate, a pass longer than one second delays the next one instead of
            // overlapping it.
            executor.scheduleAtFixedRate(this::execute, 10, 1, TimeUnit.SECONDS);
        }
    }

    public void shutdown() {
        // New passes are stopped first, then the tasks are shut down, so a pass blocked in the
        // heartbeat's safe-mode wait can finish.
        executor.shutdown();

        for (Task task : tasks) {
            task.shutdown();
        }

        try {
            // Waits with no limit, logging a warning each minute while the pass still runs.
            while (!executor.awaitTermination(1, TimeUnit.MINUTES)) {
                log.warn("Waiting for task executor to shutdown");
            }
        } catch (InterruptedException e) {
            log.error("Task executor shutdown interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    @VisibleForTesting
    public void execute() {
        for (Task task : tasks) {
            try {
                if (task.shouldExecute()) {
                    task.execute();
                }
            } catch (Throwable t) {
                log.error(t, "Task [%s] failed. Will try again in the next interval", task.getName());
            }
        }
    }

    @VisibleForTesting
    public boolean isInitialized() {
        return initialized.get();
    }

    @VisibleForTesting
    ImmutableList<Task> getTasks() {
        return tasks;
    }
}
