package com.lanritec.platform.servicediscovery.internal;

import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.internal.ClusterProvider;

import java.util.Collection;
import java.util.Collections;

import javax.inject.Inject;

/**
 * Finds the cluster members of a service. Every node of the cluster runs the node service
 * ("pega", the name the node registers in the service registry); no other service has members
 * in the cluster.
 */
public class ClusterServiceDiscovery implements ServiceDiscovery<ClusterMember> {
    static final String NODE_SERVICE = "pega";
    private final ClusterProvider mClusterProvider;

    @Inject
    public ClusterServiceDiscovery(ClusterProvider aClusterProvider) {
        mClusterProvider = aClusterProvider;
    }

    @Override
    public Collection<ClusterMember> getMembersByServiceName(String aServiceName) {
        if (!NODE_SERVICE.equals(aServiceName)) {
            return Collections.emptyList();
        }
        return mClusterProvider.getMembershipManager().getMembers();
    }
}
