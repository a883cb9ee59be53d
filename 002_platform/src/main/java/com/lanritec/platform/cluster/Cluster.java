package com.lanritec.platform.cluster;

/**
 * The cluster this node belongs to.
 */
public interface Cluster {
}
