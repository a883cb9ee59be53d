/*
 * Keeps the node's background processes in registration order so that an upgrade can stop them all
 * and later start them all again. Registration and the two broadcasts may run on different
 * threads.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

/**
 * The background processes of this node, stopped before an upgrade and started after it.
 */
@Singleton
public class BackgroundProcessControllerForUpgradeRegistrar {
    /**
     * Copy-on-write: each broadcast walks a snapshot taken when it begins, so a process registered
     * during a broadcast is left out of that round.
     */
    private final List<BackgroundProcessEventListener> processes = new CopyOnWriteArrayList<>();

    public void registerBackgroundProcess(BackgroundProcessEventListener aProcess) {
        processes.add(aProcess);
    }

    public void stopBackgroundProcesses() {
        // Each onStop runs in turn on the caller's thread. An exception from one process ends the
        // loop, and later processes are not reached.
        processes.forEach(BackgroundProcessEventListener::onStop);
    }

    public void startBackgroundProcesses() {
        processes.forEach(BackgroundProcessEventListener::onStart);
    }
}
