/*
 * Builds a new TierObservable on each get call from the registry, the node classification and the
 * session provider. It reads the tier's first value before it hands over the executor for the
 * topology listener, and returns the tier once both steps are done.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Makes the node's TierObservable and starts it: its first value from the services in the
 * registry, then its listener for topology changes, which runs on its own daemon thread.
 */
public class TierObservableProvider implements Provider<TierObservable> {
    private final ServiceRegistry serviceRegistry;
    private final NodeClassification nodeClassification;
    private final PRSessionProviderForModules sessionProvider;

    @Inject
    public TierObservableProvider(ServiceRegistry aServiceRegistry, NodeClassification aNodeClassification,
            PRSessionProviderForModules aSessionProvider) {
        serviceRegistry = aServiceRegistry;
        nodeClassification = aNodeClassification;
        sessionProvider = aSessionProvider;
    }

    @Override
    public TierObservable get() {
        TierObservable tier = new TierObservable(serviceRegistry, nodeClassification, sessionProvider);
        // Runs on the caller's thread, before any listener thread exists, in the order the class
        // comment gives.
        tier.initializeValue();
        // Each get creates its own single-thread executor. Its one thread is named tier-observable
        // and, as a daemon, does not keep the JVM alive. Work handed to it runs one task at a
        // time, in submission order.
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "tier-observable");
            thread.setDaemon(true);
            return thread;
        });
        // The provider does not store the executor; the tier receives it.
        tier.initializeTopologyChangeListener(executor);
        return tier;
    }
}
