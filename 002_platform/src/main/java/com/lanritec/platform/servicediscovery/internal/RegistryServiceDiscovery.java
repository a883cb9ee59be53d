package com.lanritec.platform.servicediscovery.internal;

import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.servicediscovery.internal.transformer.MemberTransformer;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

import javax.inject.Inject;

/**
 * Service discovery over the service registry: this node's member of a service is the definition
 * of its registration. The service cluster is the cluster the node joins.
 */
public class RegistryServiceDiscovery implements ServiceDiscovery {
    private final ServiceRegistry registry;
    private final MemberTransformer<ServiceDefinition, Member> transformer;
    private final ClusterConfiguration clusterConfiguration;

    @Inject
    public RegistryServiceDiscovery(ServiceRegistry aRegistry, MemberTransformer<ServiceDefinition, Member> aTransformer,
            ClusterConfiguration aClusterConfiguration) {
        registry = aRegistry;
        transformer = aTransformer;
        clusterConfiguration = aClusterConfiguration;
    }

    @Override
    public String getPegaServiceClusterIdentifier() {
        return clusterConfiguration.getClusterName();
    }

    @Override
    public Member getLocalMemberByServiceName(String aServiceName) {
        return registry.getSessionByName(aServiceName).map(session -> transformer.transform(session.getServiceDefinition())).orElse(null);
    }
}
