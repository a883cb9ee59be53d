package com.lanritec.platform.cluster.internal.util;

import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMembershipListener;

import java.util.Collection;

/**
 * Tracks the members of the cluster and tells listeners of joins and departures.
 */
public interface ClusterMembershipManager {
    Collection<ClusterMember> getMembers();

    void addMembershipListener(ClusterMembershipListener aListener);
}
