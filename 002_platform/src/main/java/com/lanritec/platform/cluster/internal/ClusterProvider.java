package com.lanritec.platform.cluster.internal;

import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.internal.util.ClusterLifecycle;
import com.lanritec.platform.cluster.internal.util.ClusterMembershipManager;

/**
 * Starts the node's member of the cluster and hands out the clustering technology behind it.
 */
public interface ClusterProvider {
    <T> T getClusterObject();

    ClusterLifecycle getClusterLifecycle();

    void start(ClusterConfiguration config);

    ClusterMember getLocalMember();

    ClusterMembershipManager getMembershipManager();

    void shutdown();

    ClusterConfiguration getConfiguration();

    void setNameForLocalMember(String aName);
}
