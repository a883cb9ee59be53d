package com.lanritec.platform.cluster.internal.util;

/**
 * The states of the node's cluster member.
 */
public enum ClusterLifecycleState {
    NOT_STARTED, STARTED, SHUTTING_DOWN
}
