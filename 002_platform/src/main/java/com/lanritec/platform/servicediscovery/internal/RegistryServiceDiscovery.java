package com.lanritec.platform.servicediscovery.internal;

import com.lanritec.platform.servicediscovery.internal.transformer.MemberTransformer;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

import javax.inject.Inject;

/**
 * Service discovery over the service registry: this node's member of a service is the definition
 * of its registration.
 */
public class RegistryServiceDiscovery implements ServiceDiscovery {
    private final ServiceRegistry registry;
    private final MemberTransformer<ServiceDefinition, Member> transformer;

    @Inject
    public RegistryServiceDiscovery(ServiceRegistry aRegistry, MemberTransformer<ServiceDefinition, Member> aTransformer) {
        registry = aRegistry;
        transformer = aTransformer;
    }

    @Override
    public Member getLocalMemberByServiceName(String aServiceName) {
        return registry.getSessionByName(aServiceName).map(session -> transformer.transform(session.getServiceDefinition())).orElse(null);
    }
}
