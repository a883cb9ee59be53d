/*
 * Tracks whether the current node has the oldest version among the nodes registered under the
 * "pega" service, as one Boolean held in a synchronized observable value. initializeValue fills it
 * once from the service registry, and initializeTopologyChangeListener registers a listener that
 * recomputes it on each topology change, skipping changes while the local node is not running.
 * Both paths use the same check: map each service definition to a NodeInfo and compare it with the
 * current node's info. Callers read the result through isConsistent or subscribe with
 * listenToConsistencyChanges.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import com.google.common.collect.ImmutableSet;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.context.PegaNode;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.mgmt.IPRNode;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.TopologyChangedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class TierObservable {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public static final LogHelper oLog = new LogHelper(TierObservable.class);
    /**
     * Using one name for both the initial lookup and the listener registration keeps the two paths
     * working on the same set of services.
     */
    private static final String PEGA_SERVICE = "pega";

    private final ServiceRegistry serviceRegistry;
    private final NodeClassification nodeClassification;
    /**
     * Package-private so the anonymous listener can fetch the node singleton at change time, not
     * at construction.
     */
    final PRSessionProviderForModules sessionProvider;

    final ObservableValue<Boolean> isTierConsistent;

    @Inject
    public TierObservable(ServiceRegistry serviceRegistry, NodeClassification nodeClassification, PRSessionProviderForModules sessionProvider) {
        this.serviceRegistry = Objects.requireNonNull(serviceRegistry);
        this.nodeClassification = Objects.requireNonNull(nodeClassification);
        this.sessionProvider = Objects.requireNonNull(sessionProvider);
        // The synchronized subclass keeps reads from callers and writes from the listener from
        // interleaving on the same value.
        isTierConsistent = new SynchronizedObservableValue<>();
    }

    void initializeValue() {
        // getInitialValue handles registry and mapping errors itself, so this call never fails for
        // them and stores false.
        isTierConsistent.setValue(getInitialValue());
    }

    void initializeTopologyChangeListener(ExecutorService executorService) {
        // The executorService is handed to the registry along with the listener; this class does
        // not run onChange itself.
        this.serviceRegistry.addTopologyChangedListener(PEGA_SERVICE, new TopologyChangedListener() {
            @Override
            public void onChange(ImmutableSet<ServiceDefinition> old, ImmutableSet<ServiceDefinition> current) {
                // While the node is not running, a change is ignored and the previous value stays.
                if (!isNodeRunning()) {
                    return;
                }
                // Copies the immutable set into a list for isTierConsistent; the local variable
                // hides the field, so the field is reached through TierObservable.this.
                boolean isTierConsistent = TierObservable.this.isTierConsistent(new ArrayList<>(current));
                TierObservable.this.isTierConsistent.setValue(isTierConsistent);
            }

            private boolean isNodeRunning() {
                IPRNode node = sessionProvider.getNodeSingleton();
                // A missing node singleton counts as not running.
                return node != null && PegaNode.RunState.running.equals(node.getRunState());
            }
        }, executorService);
    }

    public boolean isConsistent() {
        return this.isTierConsistent.getValue();
    }

    public void listenToConsistencyChanges(BiConsumer<Boolean, Boolean> listener) {
        this.isTierConsistent.addListener(listener);
    }


    private boolean getInitialValue() {
        try {
            List<ServiceDefinition> serviceDefinitions = this.serviceRegistry.getServicesByName(PEGA_SERVICE);
            return isTierConsistent(serviceDefinitions);
        } catch (RegistryException | InvalidServiceDescriptionException e) {
            // On failure the value becomes false and stays so until a topology change recomputes
            // it.
            oLog.warnForced(e, "Cannot evaluate tier consistency. Background processing set to disabled for current node. Waiting for topology change...");
            return false;
        }
    }

    final boolean isTierConsistent(List<ServiceDefinition> serviceDefinitions) throws InvalidServiceDescriptionException {
        List<NodeInfo> topology = mapToNodeInfoList(serviceDefinitions);
        NodeInfo currentNode = NodeInfo.currentNodeInfo(this.nodeClassification);
        // The current node's info comes from nodeClassification on every call, so it is never
        // cached.
        return TopologyUtils.hasCurrentNodeTheOldestVersionInTier(topology, currentNode);
    }

    private static List<NodeInfo> mapToNodeInfoList(List<ServiceDefinition> services) throws InvalidServiceDescriptionException {
        // A single definition that fails to map ends the whole evaluation with
        // InvalidServiceDescriptionException, not a partial list.
        return services.stream()
                .map(ServiceDefinitionUtils::mapToNodeInfo)
                .collect(Collectors.toList());
    }

    /**
     * Both accessors lock on the same instance, so one thread's setValue and another's getValue
     * run one after the other.
     */
    private static class SynchronizedObservableValue<T> extends ObservableValue<T> {

        @Override
        public synchronized T getValue() {
            return super.getValue();
        }

        @Override
        public synchronized void setValue(T newValue) {
            super.setValue(newValue);
        }
    }
}
