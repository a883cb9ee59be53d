package com.lanritec.platform.executor.internal.util;

import com.lanritec.pegarules.pub.context.PRSecurityException;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;

import java.util.function.Function;
import java.util.function.Predicate;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

/**
 * Runs work on an async requestor: a thread of its own, with its own database transaction, committed
 * when the work returns and rolled back when it fails.
 */
public class AsyncRequestorUtils {
    private final Provider<PRThread> threads;

    @Inject
    public AsyncRequestorUtils(@Named("AsyncRequestor") Provider<PRThread> aThreads) {
        threads = aThreads;
    }

    /** Runs the task on a new async requestor when the condition holds for it; null otherwise. */
    public <T> T executeInAsyncRequestor(Function<PRThread, T> aTask, Predicate<PRThread> aCondition) throws PRSecurityException {
        PRThread thread = threads.get();
        boolean done = false;
        try {
            T result = aCondition.test(thread) ? aTask.apply(thread) : null;
            thread.getDatabase().commit();
            done = true;
            return result;
        } finally {
            if (!done) {
                try {
                    thread.getDatabase().rollback();
                } catch (DatabaseException e) {
                    // the task's failure is what the caller sees
                }
            }
        }
    }
}
