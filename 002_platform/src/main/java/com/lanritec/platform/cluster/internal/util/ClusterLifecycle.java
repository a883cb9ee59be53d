package com.lanritec.platform.cluster.internal.util;

import java.util.function.Consumer;

/**
 * The life cycle of the node's cluster member; components registered with it follow each change of state.
 */
public interface ClusterLifecycle {
    ClusterLifecycleState getState();

    void setLifecycleState(ClusterLifecycleState aState);

    boolean hasStarted();

    void addListener(Consumer<ClusterLifecycleState> aListener);
}
