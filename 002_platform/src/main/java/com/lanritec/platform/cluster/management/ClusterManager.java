package com.lanritec.platform.cluster.management;

import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;

import java.util.Collection;

/**
 * The cluster as its callers see it: its current members and its configuration.
 */
public interface ClusterManager {
    Collection<ClusterMember> getClusterMembers();

    /** The configuration the cluster was started with. */
    ClusterConfiguration getClusterConfig();
}
