/*
 * Exercises the scheduler service from a fresh SchedulerRig for each test: recurring, one-time,
 * startup and cluster-level jobs, the events they publish, and the cluster map of job ids to node
 * ids. It also covers cancel, reschedule, and refusal of new jobs after shutdown. The run-time
 * states are stepped through with latches and direct run calls, and the test checks how
 * MultipleTimesDaySchedule turns an interval and unit into a next run time. The helper every
 * builds a pattern from the current time, and waitFor polls for a condition.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventType;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobSchedulerConfigException;
import com.lanritec.platform.executor.jobscheduler.internal.scheduletype.MultipleTimesDaySchedule;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobStatus;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerException;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.SchedulerRig.CountingJob;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** JOB-4: the scheduler service with the in-memory job store, the run-time states and MultipleTimesDaySchedule. */
class SchedulerServiceImplTest {
    private SchedulerRig rig;
    private SchedulerService scheduler;

    @BeforeEach
    void start() throws Exception {
        rig = new SchedulerRig();
        scheduler = rig.get(SchedulerService.class);
    }

    @AfterEach
    void stop() throws Exception {
        rig.close();
    }

    /**
     * The next run is computed each time the pattern is asked, always aMillis after that moment,
     * so runs recur at about that spacing.
     */
    static RecurrencePattern every(long aMillis) {
        return () -> {
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(System.currentTimeMillis() + aMillis);
            return next;
        };
    }

    /**
     * Polls up to 100 × 50 ms (5 s), then asserts once more, so a timeout fails with the condition
     * false.
     */
    static void waitFor(java.util.function.BooleanSupplier aCondition) throws InterruptedException {
        for (int i = 0; i < 100 && !aCondition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(aCondition.getAsBoolean());
    }

    @Test
    void schedulesRunAsNamedAndRecurringJobsArePublishedUntilCancelled() throws Exception {
        List<JobSchedulerEventType> events = new CopyOnWriteArrayList<>();
        // One listener for each event type collects every event's type in arrival order.
        for (JobSchedulerEventType type : JobSchedulerEventType.values()) {
            scheduler.registerListener(type, event -> events.add(event.getType()));
        }
        CountingJob recurring = new CountingJob("job4-recurring", null);
        CountingJob once = new CountingJob("job4-once", null);
        CountingJob startup = new CountingJob("job4-startup", null);
        CountingJob clusterLevel = new CountingJob("job4-cluster", null);

        JobRunTime runTime = scheduler.schedule(recurring, every(100));
        scheduler.scheduleOneTimeRun(once);
        scheduler.scheduleAtStartup(startup);
        scheduler.scheduleAtClusterLevel(clusterLevel, every(100));

        // With 100 ms patterns, three recurring runs and two cluster-level runs fit well within
        // the 5 s wait; the one-time and startup jobs must each have run exactly once.
        waitFor(() -> recurring.runs.size() >= 3 && clusterLevel.runs.size() >= 2 && once.runs.size() == 1 && startup.runs.size() == 1);
        assertTrue(events.contains(JobSchedulerEventType.STARTUP_JOB_STARTED) && events.contains(JobSchedulerEventType.STARTUP_JOB_COMPLETED)
                && events.contains(JobSchedulerEventType.JOB_COMPLETED));
        // The store publishes JOB:NODE, upper-cased, to the cluster; the one-time run is never stored.
        SchedulerServiceImpl service = rig.get(SchedulerServiceImpl.class);
        // The map is keyed by the upper-cased job id, and its value lists upper-cased node ids.
        assertEquals(List.of("JOB-NODE"), service.getAllScheduledJobWithNodeId().get("JOB4-RECURRING"));
        assertEquals("job4-recurring", service.getJobRunTimeOfANode("job4-recurring", "job-node").getJobId());
        assertNull(service.getJobRunTimeByJobId("job4-once"));
        // The lookup ignores case and returns the same run-time object that schedule returned.
        assertSame(runTime, service.getJobRunTimeByJobId("JOB4-RECURRING"));

        scheduler.cancelJob("job4-recurring");
        // The first sleep lets a run already under way finish; the count must then stay the same
        // for 400 ms, about four intervals.
        Thread.sleep(300);
        int runs = recurring.runs.size();
        Thread.sleep(400);
        assertEquals(runs, recurring.runs.size());
        assertTrue(runTime.isCancelled());
        assertNull(service.getJobRunTimeByJobId("job4-recurring"));
        // Cancelling also removes the job from the cluster map.
        assertEquals(null, service.getAllScheduledJobWithNodeId().get("JOB4-RECURRING"));
        assertEquals(1, startup.runs.size());
        assertEquals(1, once.runs.size());
    }

    @Test
    void rescheduleMovesTheNextRunAndShutdownRefusesNewJobs() throws Exception {
        // A job still queued (SCHEDULED) is left alone by a reschedule.
        CountingJob later = new CountingJob("job4-later", null);
        // With an hourly pattern the job is still SCHEDULED, so the new 50 ms pattern is ignored
        // and no run follows within 300 ms.
        scheduler.schedule(later, every(3_600_000));
        scheduler.reSchedule("job4-later", every(50));
        Thread.sleep(300);
        assertEquals(0, later.runs.size());
        // A job whose single run completed keeps its entry; a reschedule puts it on the new pattern.
        CountingJob single = new CountingJob("job4-single", null);
        // A null pattern gives one run that ends COMPLETED, and the entry stays so it can be
        // rescheduled.
        JobRunTime runTime = scheduler.schedule(single, null);
        waitFor(() -> runTime.getStatus() == JobStatus.COMPLETED);
        assertEquals(1, single.runs.size());
        scheduler.reSchedule("job4-single", every(50));
        waitFor(() -> single.runs.size() >= 3);

        scheduler.shutDown();
        assertTrue(scheduler.isShutdown());
        // After shutDown, both recurring and one-time scheduling throw SchedulerException.
        assertThrows(SchedulerException.class, () -> scheduler.schedule(new CountingJob("job4-late", null), every(50)));
        assertThrows(SchedulerException.class, () -> scheduler.scheduleOneTimeRun(new CountingJob("job4-late", null)));
    }

    @Test
    void runTimeStatesFollowTheRuns() throws Exception {
        // inside signals that the job has started; release keeps it RUNNING until the test lets it
        // go.
        java.util.concurrent.CountDownLatch inside = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        CountingJob blocking = new CountingJob("job4-states", null) {
            @Override
            public void execute() {
                super.execute();
                inside.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        // A run time built directly stays NEW until it is scheduled.
        JobRunTimeImpl plain = new JobRunTimeImpl(blocking, rig.get(Timer.class));
        assertEquals(JobStatus.NEW, plain.getStatus());
        SchedulerServiceImpl service = rig.get(SchedulerServiceImpl.class);
        // Scheduling the run time itself sets it to SCHEDULED before its first run.
        service.schedule(plain, every(200));
        assertEquals(JobStatus.SCHEDULED, plain.getStatus());
        assertTrue(inside.await(5, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(JobStatus.RUNNING, plain.getStatus());
        assertTrue(plain.getCurrentRunStart() != null);
        release.countDown();
        waitFor(() -> plain.getStatus() == JobStatus.COMPLETED);
        // After a finished run the end time is set and the current start is cleared.
        assertTrue(plain.getLastRunEnd() != null && plain.getCurrentRunStart() == null);

        // A throwing job ends FAILED with its exception; an interruption is recoverable and completes.
        IllegalStateException boom = new IllegalStateException("boom");
        JobRunTimeImpl failing = new JobRunTimeImpl(new CountingJob("job4-fails", boom), rig.get(Timer.class));
        // run is called on the test thread, so the status can be checked as soon as it returns.
        failing.run();
        assertEquals(JobStatus.FAILED, failing.getStatus());
        assertSame(boom, failing.getLastRunException());
        // A PRInterruptedException from the job is not taken as a failure: the run ends COMPLETED.
        JobRunTimeImpl interrupted = new JobRunTimeImpl(new CountingJob("job4-stopped", new com.lanritec.pegarules.pub.PRInterruptedException("stop")),
                rig.get(Timer.class));
        interrupted.run();
        assertEquals(JobStatus.COMPLETED, interrupted.getStatus());
        // A cancelled run time does not run again.
        interrupted.cancel();
        interrupted.run();
        assertEquals(JobStatus.CANCELLED, interrupted.getStatus());
    }

    @Test
    void multipleTimesDayScheduleTurnsTheIntervalIntoAPattern() throws Exception {
        PRThread thread = rig.get(PRThread.class);
        RecurrencePatternFactory factory = rig.get(RecurrencePatternFactory.class);
        long now = System.currentTimeMillis();

        // An interval of 2 seconds is raised to 5, so getStartHour gives 5 and the next run is
        // about now + 5 000 ms.
        MultipleTimesDaySchedule seconds = new MultipleTimesDaySchedule("job4", pattern(thread, "2", "Seconds"), factory);
        assertEquals(5, seconds.getStartHour());
        assertNear(now + 5_000, seconds.getRecurrence().getNextRunTime());
        // 3 minutes gives now + 180 000 ms; 2 hours below keeps 2 and gives now + 7 200 000 ms.
        assertNear(now + 3 * 60_000, new MultipleTimesDaySchedule("job4", pattern(thread, "3", "Minutes"), factory).getRecurrence().getNextRunTime());
        MultipleTimesDaySchedule hours = new MultipleTimesDaySchedule("job4", pattern(thread, "2", "Hours"), factory);
        assertEquals(2, hours.getStartHour());
        assertNear(now + 2 * 3_600_000, hours.getRecurrence().getNextRunTime());
        // "Days" is not an accepted unit and is refused when the schedule is built.
        assertThrows(JobSchedulerConfigException.class, () -> new MultipleTimesDaySchedule("job4", pattern(thread, "2", "Days"), factory));
    }

    private static ClipboardPage pattern(PRThread aThread, String aInterval, String aUnit) {
        ClipboardPage page = aThread.createPage("Embed-Pattern", "");
        // The interval is carried in pyStartHour, and its unit in pyTimeUnitOptions.
        page.putString("pyStartHour", aInterval);
        page.putString("pyTimeUnitOptions", aUnit);
        return page;
    }

    private static void assertNear(long aExpected, Calendar aActual) {
        // Allows 2 s of drift between the time taken in the test and the time taken in the
        // schedule; on failure the message shows the actual time.
        assertTrue(Math.abs(aActual.getTimeInMillis() - aExpected) < 2_000, aActual.getTime().toString());
    }
}
