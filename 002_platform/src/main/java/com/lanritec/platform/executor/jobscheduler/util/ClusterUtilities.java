package com.lanritec.platform.executor.jobscheduler.util;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.cluster.internal.ClusterProvider;

import java.util.Iterator;

import javax.inject.Inject;

/**
 * What the job scheduler asks of the cluster.
 */
public class ClusterUtilities {
    private final ClusterProvider clusterProvider;

    @Inject
    public ClusterUtilities(ClusterProvider aClusterProvider) {
        clusterProvider = aClusterProvider;
    }

    public void addMembershipListener(ClusterMembershipListener aListener) {
        clusterProvider.getMembershipManager().addMembershipListener(aListener);
    }

    /** Whether this node is the oldest member of the cluster (the first of its member list). */
    public boolean isOldestMember() {
        HazelcastInstance instance = clusterProvider.getClusterObject();
        Iterator<Member> members = instance.getCluster().getMembers().iterator();
        return members.hasNext() && members.next().localMember();
    }
}
