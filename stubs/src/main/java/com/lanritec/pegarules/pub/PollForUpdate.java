// Stand-in for the engine's poller: asks the task every interval until it answers non-null, the
// predicate stops holding or (for a cancelable task) the task is cancelled; null when no answer came.
package com.lanritec.pegarules.pub;

import com.google.common.base.Predicate;

import java.util.function.Supplier;

public class PollForUpdate<T> {
    private final Supplier<T> task;
    private final Predicate<Object> keepPolling;
    private final long interval;

    /** A task that its poller stops asking once it is cancelled. */
    public abstract static class CancelableTask<T> extends CancelToken implements Supplier<T> {
    }

    public PollForUpdate(Supplier<T> aTask, Predicate aKeepPolling, long aIntervalMillis) {
        task = aTask;
        keepPolling = aKeepPolling;
        interval = aIntervalMillis;
    }

    public T execute() {
        if (task == null) {
            return null;
        }
        while (true) {
            if (task instanceof CancelToken && ((CancelToken) task).isCancelled()) {
                return null;
            }
            T answer = task.get();
            if (answer != null) {
                return answer;
            }
            if (!keepPolling.apply(null)) {
                return null;
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }
}
