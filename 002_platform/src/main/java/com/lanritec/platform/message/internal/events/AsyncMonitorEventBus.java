package com.lanritec.platform.message.internal.events;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This utility class responsible for initializing {@link com.google.common.eventbus.AsyncEventBus} event bus for
 * asynchronous message collection. For each event, the event bus allocates a thread from a thread pool to call
 * subscriber.
 */
public class AsyncMonitorEventBus {
    private static final String VERSION = ModuleVersion.register("$Id: AsyncMonitorEventBus.java 207060 2016-08-05 09:37:41Z devuser $");
    static final LogHelper oLog = new LogHelper(AsyncEventBus.class);

    /**
     * Created eagerly when the class loads, so every caller of getInstace shares one bus and one
     * worker thread.
     */
    private static AsyncMonitorEventBus instance = new AsyncMonitorEventBus();

    public static AsyncMonitorEventBus getInstace() {
        return instance;
    }

    private static final int DEFAULT_THREAD_POOL_SIZE = 1;
    private static final int DEFAULT_QUEUE_CAPACITY = 1000;

    private EventBus eventBus = null;

    private AsyncMonitorEventBus() {
        // Runs only when the 1000-slot queue is full. The event is logged and dropped, so
        // postEvent neither blocks nor throws under overload.
        RejectedExecutionHandler rejectedHandler = new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable aRunnable, ThreadPoolExecutor aExecutor) {
                oLog.error("Queue capacity is full. The message is rejected : %s ", aRunnable);
            }
        };
        // One core and one maximum thread means events are handled one at a time, in queue order.
        // The 120-second keep-alive never retires that core thread. The daemon thread does not
        // keep the JVM alive.
        ThreadPoolExecutor mExec = new ThreadPoolExecutor(DEFAULT_THREAD_POOL_SIZE,
                                                          DEFAULT_THREAD_POOL_SIZE,
                                                          120,
                                                          TimeUnit.SECONDS,
                                                          new LinkedBlockingQueue<Runnable>(DEFAULT_QUEUE_CAPACITY),
                                                          new ThreadFactoryBuilder().setNameFormat("PegaRULES-MessageMonitor").setDaemon(true).build(),
                                                          rejectedHandler);

        eventBus = new AsyncEventBus(mExec);
    }

    /**
     * Registers all subscriber methods on {@code subscriber} to receive events.
     * 
     * @param subscriber object whose subscriber methods should be registered.
     */
    public void registerSubscriber(Object subscriber) {
        eventBus.register(subscriber);
    }

    /**
     * Unregisters all subscriber methods on a registered {@code subscriber}.
     * 
     * @param subscriber object whose subscriber methods should be unregistered.
     * */
    public void unRegisterSubscriber(Object subscriber) {
        eventBus.unregister(subscriber);
    }

    /**
     * Posts an event to all registered subscribers. This method will return successfully after the event has been
     * posted to all appropriate subscribers, and regardless of any exceptions thrown by subscribers.
     * <p>
     * If no subscribers have been subscribed for {@code e}'s class, and {@code e} is not already a
     * {@link com.google.common.eventbus.DeadEvent}, it will be wrapped in a DeadEvent and reposted.
     *
     * @param e event to post.
     */
    public void postEvent(Object e) {
        // Returns once the event is handed to the executor, before subscribers have run.
        eventBus.post(e);
    }

}
