/*
 * Starts one cluster member for the whole class from the platform's Guice module and shuts it down
 * after all tests, so every test shares that member and its membership. One test starts a second
 * provider with the same cluster name, port and static members but the name second, and waits for
 * the first member's listener to report its join and its departure. Another shows that a blank
 * cluster name fails to start. The last runs a small squaring task through the remote executor on
 * chosen members.
 */
package com.lanritec.platform.cluster.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.hazelcast.core.HazelcastInstance;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.cluster.internal.util.ClusterMemberInfo;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.remoteexecution.Task;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CLU-1, CLU-2: the node's Hazelcast member, its membership and remote execution. */
class HazelcastClusterProviderTest {
    private static Injector injector;
    private static ClusterProvider provider;

    @BeforeAll
    static void start() {
        injector = Guice.createInjector(new PlatformModule());
        provider = injector.getInstance(ClusterProvider.class);
        // start takes the configuration bound in this injector, which the second member later
        // copies apart from its name.
        provider.start(injector.getInstance(ClusterConfiguration.class));
    }

    @AfterAll
    static void stop() {
        provider.shutdown();
    }

    @Test
    void secondMemberJoinsAndLeaves() throws Exception {
        HazelcastInstance hazelcast = provider.getClusterObject();
        ClusterMember local = provider.getLocalMember();
        // The local member's name is published in the member alias map under its UUID.
        assertEquals(local.getAttribute(ClusterMember.Attribute.NAME),
                hazelcast.getMap(ClusterConstants.MEMBER_ALIAS_CACHE).get(local.getUUID()));

        // A blocking queue lets the test wait with a timeout for listener calls that may arrive on
        // other threads.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        provider.getMembershipManager().addMembershipListener(new ClusterMembershipListener() {
            @Override
            public void onMemberJoin(ClusterMember aMember) {
                events.add("join " + aMember.getAttribute(ClusterMember.Attribute.NAME));
            }

            @Override
            public void onMemberDisconnect(ClusterMember aMember) {
                events.add("leave " + aMember.getAttribute(ClusterMember.Attribute.NAME));
            }
        });
        ClusterConfiguration config = provider.getConfiguration();
        HazelcastClusterProvider second = new HazelcastClusterProvider(new Diagnostic());
        // Same cluster name, port and static members as the first member, so the two can find each
        // other; only the member name differs.
        second.start(new ClusterConfiguration(config.getClusterName(), config.getPort(), config.getStaticClusterMembers(), "second"));
        // poll waits up to 60 seconds and returns null on timeout, which fails the comparison.
        assertEquals("join second", events.poll(60, TimeUnit.SECONDS));
        assertEquals(2, provider.getMembershipManager().getMembers().size());

        second.shutdown();
        assertEquals("leave second", events.poll(60, TimeUnit.SECONDS));
        assertEquals(1, provider.getMembershipManager().getMembers().size());
        // Once it has shut down, the provider throws IllegalStateException when asked for its
        // cluster object.
        assertThrows(IllegalStateException.class, second::getClusterObject);
    }

    @Test
    void badConfigurationDoesNotStart() {
        HazelcastClusterProvider other = new HazelcastClusterProvider(new Diagnostic());
        // A blank cluster name is rejected with IllegalArgumentException, and the provider is left
        // unstarted.
        assertThrows(IllegalArgumentException.class, () -> other.start(new ClusterConfiguration(" ", 5701, "127.0.0.1", null)));
        assertThrows(IllegalStateException.class, other::getClusterObject);
    }

    /**
     * Squares its value on whichever member runs it: 7 gives 49.
     */
    static final class Square implements Task<Integer, Integer> {
        private final int value;

        Square(int aValue) {
            value = aValue;
        }

        @Override
        public Integer execute() {
            return value * value;
        }
    }

    @Test
    void taskRunsOnTheNamedMembersOnly() throws Exception {
        ClusterRemoteExecutor executor = injector.getInstance(ClusterRemoteExecutor.class);
        ClusterMember local = provider.getLocalMember();
        // A member with a random UUID that does not belong to the cluster.
        ClusterMemberInfo unknown = new ClusterMemberInfo();
        unknown.setUUID(UUID.randomUUID());

        Map<ClusterMember, ListenableFuture<Integer>> results = executor.execute(new Square(7), List.of(local, unknown));
        // Only members in the cluster get a future: the unknown one is left out of the map rather
        // than given a failed future.
        assertEquals(Set.of(local), results.keySet());
        assertEquals(49, results.get(local).get(30, TimeUnit.SECONDS));

        // Members can also be chosen by a predicate: matching the local UUID picks only the local
        // member, and a predicate that is always false gives an empty map.
        assertEquals(Set.of(local), executor.execute(new Square(2), member -> member.getUUID().equals(local.getUUID())).keySet());
        assertTrue(executor.execute(new Square(2), member -> false).isEmpty());
    }
}
