/*
 * Listens to cluster membership and, when a member disconnects, reads its NAME attribute and has
 * the job store drop every scheduled-job entry recorded under that node id. A member joining needs
 * no action.
 */
package com.lanritec.platform.executor.jobscheduler.util;

import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobConstants;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.JobStore;

/**
 * When a node leaves the cluster, the job info it published is removed.
 */
public class CleanUpJobSchedulerStore implements ClusterMembershipListener {
    private final JobStore jobStore;

    public CleanUpJobSchedulerStore(JobStore aJobStore) {
        jobStore = aJobStore;
    }

    @Override
    public void onMemberJoin(ClusterMember aClusterMember) {
        // nothing to clean
    }

    @Override
    public void onMemberDisconnect(ClusterMember aClusterMember) {
        // The member's NAME attribute is what the store uses as the node id.
        String nodeId = aClusterMember.getAttribute(ClusterMember.Attribute.NAME);
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Node %s left the cluster: removing its job info.", nodeId);
        jobStore.clearAllScheduledJobsOfNode(nodeId);
    }
}
