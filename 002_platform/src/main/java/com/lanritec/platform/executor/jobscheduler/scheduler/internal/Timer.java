/*
 * Returns the system wall-clock time in milliseconds through an instance that callers pass around.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

/**
 * The scheduler's clock.
 */
public class Timer {
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
