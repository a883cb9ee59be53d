/*
 * Keeps the member's current life-cycle state, starting at NOT_STARTED, and pushes each new state
 * to the listeners.
 */
package com.lanritec.platform.cluster.internal.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Holds the state and tells the registered components of each change, in the order they registered.
 */
public class DefaultClusterLifecycle implements ClusterLifecycle {
    private volatile ClusterLifecycleState state = ClusterLifecycleState.NOT_STARTED;
    /**
     * With a copy-on-write list, iteration needs no lock, and a listener added during a
     * notification is not called for that notification.
     */
    private final List<Consumer<ClusterLifecycleState>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public ClusterLifecycleState getState() {
        return state;
    }

    @Override
    public void setLifecycleState(ClusterLifecycleState aState) {
        state = aState;
        // Listeners run on the caller's thread after the state is stored. An exception from one
        // listener stops the rest.
        listeners.forEach(listener -> listener.accept(aState));
    }

    @Override
    public boolean hasStarted() {
        // Only STARTED counts; SHUTTING_DOWN gives false.
        return state == ClusterLifecycleState.STARTED;
    }

    @Override
    public void addListener(Consumer<ClusterLifecycleState> aListener) {
        listeners.add(aListener);
    }
}
