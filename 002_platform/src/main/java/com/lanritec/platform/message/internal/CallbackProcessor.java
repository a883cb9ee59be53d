package com.lanritec.platform.message.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.messaging.messagebus.MessageHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Hands the messages that arrive on a topic to the callback registered for that topic, on its own
 * thread, through a bounded queue; a message that finds the queue full is logged and dropped.
 */
public class CallbackProcessor {
    private static final LogHelper oLog = new LogHelper(CallbackProcessor.class);

    private final Map<String, MessageHandler<Object>> callbacks = new ConcurrentHashMap<>();
    private final ThreadPoolExecutor executor;

    /** The processor's queue capacity and number of threads. */
    public static final class Settings {
        private final int queueCapacity;
        private final int threads;

        private Settings(int aQueueCapacity, int aThreads) {
            queueCapacity = aQueueCapacity;
            threads = aThreads;
        }

        public static final class Builder {
            public Settings build() {
                return new Settings(1000, 1);
            }
        }
    }

    public CallbackProcessor(Settings aSettings) {
        executor = new ThreadPoolExecutor(aSettings.threads, aSettings.threads, 0, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(aSettings.queueCapacity), runnable -> {
                    Thread thread = new Thread(runnable, "MessageCallbacks");
                    thread.setDaemon(true);
                    return thread;
                }, (runnable, pool) -> oLog.error("Callback queue is full; message dropped"));
    }

    @SuppressWarnings("unchecked")
    public void addCallback(String aTopicName, MessageHandler<?> aCallback) {
        if (aCallback != null) {
            callbacks.put(aTopicName, (MessageHandler<Object>) aCallback);
        }
    }

    public void removeCallback(String aTopicName) {
        callbacks.remove(aTopicName);
    }

    /** Queues the message for the callback of its topic; a topic without callback drops it. */
    public void process(String aTopicName, Object aMessage) {
        MessageHandler<Object> callback = callbacks.get(aTopicName);
        if (callback == null) {
            oLog.debug("No callback for topic %s", aTopicName);
            return;
        }
        executor.execute(() -> {
            try {
                callback.onMessage(aMessage);
            } catch (RuntimeException e) {
                oLog.error("Callback for topic " + aTopicName + " failed", e);
            }
        });
    }

    public int getQueueSize() {
        return executor.getQueue().size();
    }
}
