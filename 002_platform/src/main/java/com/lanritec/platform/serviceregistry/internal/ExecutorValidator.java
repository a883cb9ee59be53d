package com.lanritec.platform.serviceregistry.internal;

import java.util.concurrent.ExecutorService;

/**
 * Tells whether an executor runs its tasks on the thread that submits them.
 */
public interface ExecutorValidator {
    boolean isExecutingOnSameThread(ExecutorService aExecutor);

    /** Accepts every executor. */
    class NoOpExecutorValidator implements ExecutorValidator {
        @Override
        public boolean isExecutingOnSameThread(ExecutorService aExecutor) {
            return false;
        }
    }
}
