/*
 * Keeps per-job run counts and total elapsed milliseconds in two concurrent maps of LongAdders.
 * recordExecution adds one run and the given time, creating a job's counters on its first record.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * The job scheduler's performance counters: runs and run time per job.
 */
public class JobSchedulerPALService {
    private final Map<String, LongAdder> runs = new ConcurrentHashMap<>();
    private final Map<String, LongAdder> elapsedMillis = new ConcurrentHashMap<>();

    public void recordExecution(String aJobName, long aElapsedMillis) {
        // computeIfAbsent makes concurrent first records for the same job share one adder, so no
        // increment is lost.
        runs.computeIfAbsent(aJobName, name -> new LongAdder()).increment();
        elapsedMillis.computeIfAbsent(aJobName, name -> new LongAdder()).add(aElapsedMillis);
    }
}
