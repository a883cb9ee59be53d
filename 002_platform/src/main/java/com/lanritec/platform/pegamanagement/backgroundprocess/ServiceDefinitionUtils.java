package com.lanritec.platform.pegamanagement.backgroundprocess;

import com.lanritec.platform.serviceregistry.ServiceDefinition;

/**
 * Reads a registered service as a node of the tier.
 */
final class ServiceDefinitionUtils {
    private ServiceDefinitionUtils() {
    }

    static NodeInfo mapToNodeInfo(ServiceDefinition aService) throws InvalidServiceDescriptionException {
        return new NodeInfo(aService.getNodeId(), aService.getVersion().orElse(null));
    }
}
