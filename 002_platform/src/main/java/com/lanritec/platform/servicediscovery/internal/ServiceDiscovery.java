package com.lanritec.platform.servicediscovery.internal;

import com.google.inject.Inject;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;

/**
 * The identity of this node's service cluster: the name of the cluster it joins (setting
 * cluster/name), shared by the nodes that serve together.
 */
public class ServiceDiscovery {
    private final ClusterConfiguration mClusterConfiguration;

    @Inject
    public ServiceDiscovery(ClusterConfiguration aClusterConfiguration) {
        mClusterConfiguration = aClusterConfiguration;
    }

    public String getPegaServiceClusterIdentifier() {
        return mClusterConfiguration.getClusterName();
    }
}
