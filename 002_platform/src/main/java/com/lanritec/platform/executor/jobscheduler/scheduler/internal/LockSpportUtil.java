package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * One lock object per job id, held while in use.
 */
public class LockSpportUtil {
    private final Map<String, LockObject> locks = new HashMap<>();

    public LockObject LockFor(String aJobId) {
        synchronized (locks) {
            LockObject lock = locks.computeIfAbsent(aJobId, id -> new LockObject(id));
            lock.users++;
            return lock;
        }
    }

    /** The lock of a job id; close when done with it. */
    public final class LockObject implements AutoCloseable {
        private final String jobId;
        private int users;

        private LockObject(String aJobId) {
            jobId = aJobId;
        }

        @Override
        public void close() {
            synchronized (locks) {
                if (--users == 0) {
                    locks.remove(jobId);
                }
            }
        }
    }
}
