/*
 * Checks that CircuitBreaker.tryAndExecute runs a BatchTask and returns true only when the task
 * finishes inside the given wait without throwing. Each test builds a fresh PlatformModule
 * injector and makes its PRThread the current one. The test compares that thread's PublicAPI with
 * the one the task receives. The current thread is cleared again after each test.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.platform.PlatformModule;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** QP-5: the circuit breaker runs a batch task on a borrowed requestor within the wait. */
class CircuitBreakerTest {
    private Injector injector;

    @BeforeEach
    void build() {
        injector = Guice.createInjector(new PlatformModule());
        // The current thread must be set before the breaker runs, because the first assertion
        // reads ThreadContainer.get() to find the PublicAPI the task should have been given.
        ThreadContainer.set(injector.getInstance(PRThread.class));
    }

    @AfterEach
    void clear() {
        ThreadContainer.set(null);
    }

    /**
     * Builds a task that records the PublicAPI it was run with, sleeps for the given time and then
     * throws if asked to fail; an interrupted sleep is rethrown unchecked.
     */
    private BatchTask task(long aSleepMillis, AtomicReference<PublicAPI> aTools, boolean aFail) {
        return new BatchTask(injector.getInstance(PRSessionProviderForModules.class)) {
            @Override
            public void execute(PublicAPI tools) {
                aTools.set(tools);
                try {
                    Thread.sleep(aSleepMillis);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                if (aFail) {
                    throw new IllegalStateException("task failed");
                }
            }
        };
    }

    @Test
    void finishesWithinTheWaitAndGivesUpOnALongerTaskOrAFailure() {
        CircuitBreaker breaker = injector.getInstance(CircuitBreaker.class);
        AtomicReference<PublicAPI> tools = new AtomicReference<>();
        BatchTask quick = task(50, tools, false);
        assertTrue(breaker.tryAndExecute(quick, 3000));
        assertEquals(BatchTask.STATE.FINISHED, quick.getState());
        // The breaker hands the task the current thread's PublicAPI.
        assertEquals(ThreadContainer.get().getPublicAPI(), tools.get());

        BatchTask slow = task(5000, new AtomicReference<>(), false);
        long start = System.currentTimeMillis();
        // The 300 ms wait is far shorter than the 5000 ms sleep, so the breaker reports false.
        assertFalse(breaker.tryAndExecute(slow, 300));
        // An elapsed time under 3000 ms shows the call returned at the wait rather than at the end
        // of the task.
        assertTrue(System.currentTimeMillis() - start < 3000);

        BatchTask failing = task(0, new AtomicReference<>(), true);
        // A task that throws inside the wait also yields false, and its state is left as FAILED.
        assertFalse(breaker.tryAndExecute(failing, 3000));
        assertEquals(BatchTask.STATE.FAILED, failing.getState());
    }
}
