package com.lanritec.platform.cluster;

/**
 * Told when a member joins the cluster or leaves it.
 */
public interface ClusterMembershipListener {
    void onMemberJoin(ClusterMember aClusterMember);

    void onMemberDisconnect(ClusterMember aClusterMember);
}
