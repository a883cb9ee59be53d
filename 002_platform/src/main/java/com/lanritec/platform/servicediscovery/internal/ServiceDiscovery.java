package com.lanritec.platform.servicediscovery.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.management.ClusterManager;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

/**
 * The cluster members that serve a service: those whose name (the node id) is the node id of a session
 * of that service in the service registry.
 */
public class ServiceDiscovery {
    private static final LogHelper oLog = new LogHelper(ServiceDiscovery.class);

    private final ServiceRegistry registry;
    private final ClusterManager clusterManager;

    @Inject
    public ServiceDiscovery(ServiceRegistry aRegistry, ClusterManager aClusterManager) {
        registry = aRegistry;
        clusterManager = aClusterManager;
    }

    public Collection<ClusterMember> getMembersByServiceName(String aServiceName) {
        Set<String> nodeIds = new HashSet<>();
        try {
            for (ServiceDefinition service : registry.getServicesByName(aServiceName)) {
                if (service.getNodeId() != null) {
                    nodeIds.add(service.getNodeId().toUpperCase(Locale.ROOT));
                }
            }
        } catch (RegistryException e) {
            oLog.warnForced(e, "Cannot read the sessions of service %s", aServiceName);
        }
        Collection<ClusterMember> members = new ArrayList<>();
        for (ClusterMember member : clusterManager.getClusterMembers()) {
            String name = member.getAttribute(ClusterMember.Attribute.NAME);
            if (name != null && nodeIds.contains(name.toUpperCase(Locale.ROOT))) {
                members.add(member);
            }
        }
        return members;
    }

    /** The member of the id if it serves the service, else null. */
    public ClusterMember getMemberByUUIDAndServiceName(UUID aUUID, String aServiceName) {
        for (ClusterMember member : getMembersByServiceName(aServiceName)) {
            if (member.getUUID().equals(aUUID)) {
                return member;
            }
        }
        return null;
    }
}
