package com.lanritec.platform.servicediscovery.internal;

import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.servicediscovery.internal.transformer.MemberTransformer;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Service discovery over the service registry: this node's member of a service is the definition
 * of its registration. The service cluster is the cluster the node joins. Every node of the cluster
 * runs the node service ("pega", the name the node registers in the service registry); no other
 * service has members in the cluster.
 */
public class RegistryServiceDiscovery implements ServiceDiscovery<ClusterMember> {
    static final String NODE_SERVICE = "pega";

    private final ServiceRegistry registry;
    private final MemberTransformer<ServiceDefinition, Member> transformer;
    private final ClusterConfiguration clusterConfiguration;
    private final ClusterProvider clusterProvider;

    @Inject
    public RegistryServiceDiscovery(ServiceRegistry aRegistry, MemberTransformer<ServiceDefinition, Member> aTransformer,
            ClusterConfiguration aClusterConfiguration, ClusterProvider aClusterProvider) {
        registry = aRegistry;
        transformer = aTransformer;
        clusterConfiguration = aClusterConfiguration;
        clusterProvider = aClusterProvider;
    }

    @Override
    public Collection<ClusterMember> getMembersByServiceName(String aServiceName) {
        if (!NODE_SERVICE.equals(aServiceName)) {
            return Collections.emptyList();
        }
        return clusterProvider.getMembershipManager().getMembers();
    }

    @Override
    public ClusterMember getMemberByUUIDAndServiceName(UUID aUUID, String aServiceName) {
        for (ClusterMember member : getMembersByServiceName(aServiceName)) {
            if (member.getUUID().equals(aUUID)) {
                return member;
            }
        }
        return null;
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
