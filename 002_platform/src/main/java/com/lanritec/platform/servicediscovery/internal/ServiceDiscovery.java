package com.lanritec.platform.servicediscovery.internal;

import com.google.inject.Inject;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.cluster.internal.ClusterProvider;

import java.util.Collection;
import java.util.Collections;

/**
 * The identity of this node's service cluster: the name of the cluster it joins (setting
 * cluster/name), shared by the nodes that serve together; and the cluster members of a service.
 * Every node of the cluster runs the node service ("pega", the name the node registers in the
 * service registry); no other service has members in the cluster.
 */
public class ServiceDiscovery<T> {
    static final String NODE_SERVICE = "pega";
    private final ClusterConfiguration mClusterConfiguration;
    private final ClusterProvider mClusterProvider;

    @Inject
    public ServiceDiscovery(ClusterConfiguration aClusterConfiguration, ClusterProvider aClusterProvider) {
        mClusterConfiguration = aClusterConfiguration;
        mClusterProvider = aClusterProvider;
    }

    public String getPegaServiceClusterIdentifier() {
        return mClusterConfiguration.getClusterName();
    }

    /** The members (cluster members) that run the service of the name. */
    @SuppressWarnings("unchecked")
    public Collection<T> getMembersByServiceName(String aServiceName) {
        if (!NODE_SERVICE.equals(aServiceName)) {
            return Collections.emptyList();
        }
        return (Collection<T>) mClusterProvider.getMembershipManager().getMembers();
    }
}
