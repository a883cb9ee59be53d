/*
 * Runs received pulses on one daemon thread between start and shutdown. consume drops a pulse with
 * a warning when no executor is running. The messages of a pulse are performed in turn, and a
 * RuntimeException from one is logged without stopping the rest.
 */
package com.lanritec.platform.systempulse.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.pub.context.PRPulse;
import com.lanritec.pegarules.pub.context.PRPulseMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Singleton;

/**
 * Performs the pulses this node receives, one at a time and in the order received, on its own thread
 * while it runs.
 */
@Singleton
public class PulseConsumerController {
    private static final LogHelper oLog = new LogHelper(SystemPulseImpl.SYSTEM_PULSE_LOG);

    /**
     * Volatile so that consume, which takes no lock, sees the executor that start sets and the
     * null that shutdown sets.
     */
    private volatile ExecutorService consumer;

    public synchronized void start() {
        if (consumer == null) {
            consumer = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "SystemPulse-consumer");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    void consume(PRPulse aPulse) {
        // Read once into a local so that the null check and the execute use the same executor; if
        // shutdown runs in between, execute throws RejectedExecutionException.
        ExecutorService running = consumer;
        if (running == null) {
            oLog.warn("Pulse dropped, the consumer is not running: %s", aPulse);
            return;
        }
        running.execute(() -> {
            for (PRPulseMessage message : aPulse.getMessages()) {
                try {
                    message.perform();
                } catch (RuntimeException e) {
                    oLog.error("Pulse message failed: " + message, e);
                }
            }
        });
    }

    public synchronized void shutdown() {
        if (consumer != null) {
            consumer.shutdown();
            // Nulled so that a later start creates a fresh executor; shutdown still lets pulses
            // already queued finish.
            consumer = null;
        }
    }
}
