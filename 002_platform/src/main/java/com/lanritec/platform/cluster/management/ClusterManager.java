package com.lanritec.platform.cluster.management;

import com.lanritec.platform.cluster.ClusterMember;

import java.util.Collection;

/**
 * The cluster as its callers see it: its current members.
 */
public interface ClusterManager {
    Collection<ClusterMember> getClusterMembers();
}
