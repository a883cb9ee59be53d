/*
 * Tests the tier observable, which judges whether the "pega" services in the service registry form
 * a consistent tier by their versions. It also tells listeners when that judgement changes. Each
 * test starts from a registry holding only this node's own service, adds or replaces entries, then
 * forces a topology refresh. It waits a short time for listener calls. The listener list is filled
 * from the refresh thread, so it is a copy-on-write list.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.priv.context.PegaNode;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.internal.database.RegistryPersistence;
import com.lanritec.platform.serviceregistry.internal.database.tasks.TopologyChangedDetector;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** TIER-1: the node's tier observable over the services "pega" in the registry, on PostgreSQL. */
class TierObservableTest {
    private Injector injector;
    private RegistryPersistence registry;
    private PegaNode node;

    @BeforeEach
    void registerThisNode() throws Exception {
        injector = Guice.createInjector(new PlatformModule());
        registry = injector.getInstance(RegistryPersistence.class);
        registry.truncate();
        node = injector.getInstance(PegaNode.class);
        // This node is always present with its own version, so every test compares other entries
        // against it.
        registry.insert(pega(node.getNodeUniqueID(), node.getVersion()));
    }

    @AfterEach
    void removeTheServices() throws Exception {
        registry.truncate();
    }

    private static ServiceDefinition pega(String aNodeId, String aVersion) {
        // The state supplier always reports "running" for the service entry, whatever the node's
        // own run state.
        return ServiceDefinition.builder("pega").address("127.0.0.1").nodeId(aNodeId).version(aVersion)
                .state(() -> "running").build();
    }

    private List<Boolean> changes(TierObservable aTier) {
        List<Boolean> changes = new CopyOnWriteArrayList<>();
        // Only the new value of each change is kept, e.g. [false] after one change to
        // inconsistent.
        aTier.listenToConsistencyChanges((old, current) -> changes.add(current));
        return changes;
    }

    private void refreshAndWait(List<Boolean> aChanges, int aCount) throws Exception {
        // Forces the topology check now instead of waiting for a scheduled run. The loop then
        // waits up to 30 times 100 ms for the expected number of changes; with a count of 0 it
        // returns straight away.
        injector.getInstance(TopologyChangedDetector.class).refreshTopology(Collections.emptySet());
        for (int i = 0; i < 30 && aChanges.size() < aCount; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void theOldestVersionIsConsistentUntilAnOlderNodeJoinsBeforeTheFirstReading() throws Exception {
        registry.insert(pega("node-newer", "1.2.0"));
        TierObservable tier = injector.getInstance(TierObservable.class);
        // A newer node beside this one still reads as consistent.
        assertTrue(tier.isConsistent());

        // The node is marked running before listening, since changes made while it is not running
        // are not passed on (see the second test).
        node.setRunState(PegaNode.RunState.running);
        List<Boolean> changes = changes(tier);
        registry.insert(pega("node-older", "0.10.0"));
        refreshAndWait(changes, 1);
        // Exactly one change, to false, after the 0.10.0 node joined.
        assertEquals(List.of(false), changes);
        assertFalse(tier.isConsistent());
    }

    @Test
    void aServiceWithoutVersionOrANodeNotRunningLeavesItInconsistent() throws Exception {
        // An entry with no version makes the tier inconsistent from the first reading.
        registry.insert(pega("node-unknown", null));
        TierObservable tier = injector.getInstance(TierObservable.class);
        assertFalse(tier.isConsistent());

        List<Boolean> changes = changes(tier);
        refreshAndWait(changes, 0);
        registry.truncate();
        registry.insert(pega(node.getNodeUniqueID(), node.getVersion()));
        refreshAndWait(changes, 1);
        assertTrue(changes.isEmpty(), "a change while the node is starting is dropped");
        assertFalse(tier.isConsistent());
    }
}
