package com.lanritec.platform.cluster.internal.util;

import com.lanritec.platform.cluster.ClusterMember;

/**
 * Receives the cluster technology's membership events, as cluster members.
 */
public interface PRPCMembershipListener {
    void memberAdded(ClusterMember clusterMember);

    void memberRemoved(ClusterMember clusterMember);
}
