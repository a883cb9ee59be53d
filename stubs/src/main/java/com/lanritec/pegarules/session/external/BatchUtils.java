// Stand-in for the engine's batch utilities: runs a registered asynchronous resource on a daemon
// thread after the "ExecutionDelay" (seconds) of its parameters.
package com.lanritec.pegarules.session.external;

import com.lanritec.pegarules.internal.etier.AsyncResource;
import com.lanritec.pegarules.pub.PRException;
import com.lanritec.pegarules.resadap.RAClientContainer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

@Singleton
public class BatchUtils {
    private final Map<AsyncResource, Runnable> resources = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "batch-async-resources");
        thread.setDaemon(true);
        return thread;
    });

    public void register(AsyncResource aResource, Runnable aRunnable) {
        resources.put(aResource, aRunnable);
    }

    public void callRAClient(AsyncResource aResource, String aMethod, Map aParams) throws PRException {
        Runnable runnable = resources.get(aResource);
        if (runnable == null || !"Execute".equals(aMethod)) {
            throw new PRException("No asynchronous resource " + aResource + " for " + aMethod);
        }
        RAClientContainer.set(aResource);
        Object delay = aParams.get("ExecutionDelay");
        executor.schedule(runnable, delay instanceof Number ? ((Number) delay).longValue() : 0L, TimeUnit.SECONDS);
    }
}
