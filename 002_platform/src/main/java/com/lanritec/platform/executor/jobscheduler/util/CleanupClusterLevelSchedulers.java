package com.lanritec.platform.executor.jobscheduler.util;

import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobConstants;

/**
 * When a node leaves the cluster, the cluster-level jobs pass to the oldest member left; this
 * reports whether that is this node.
 */
public class CleanupClusterLevelSchedulers implements ClusterMembershipListener {
    private final ClusterUtilities cluster;

    public CleanupClusterLevelSchedulers(ClusterUtilities aCluster) {
        cluster = aCluster;
    }

    @Override
    public void onMemberJoin(ClusterMember aClusterMember) {
        // the oldest member keeps the cluster-level jobs
    }

    @Override
    public void onMemberDisconnect(ClusterMember aClusterMember) {
        if (cluster.isOldestMember()) {
            JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.info("Node %s left the cluster: this node runs the cluster-level jobs.",
                    aClusterMember.getAttribute(ClusterMember.Attribute.NAME));
        }
    }
}
