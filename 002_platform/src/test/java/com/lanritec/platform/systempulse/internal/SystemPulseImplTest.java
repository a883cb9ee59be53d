/*
 * Checks the system pulse on a one-node cluster. Before each test a Guice injector is built from
 * the platform module, the cluster provider is started with the injected configuration, and the
 * pulse is taken. After each test the pulse and then the provider shut down. Pulse messages are
 * Note objects whose perform adds their text to a static queue, and the test polls that queue with
 * a timeout to see what arrived and in what order.
 */
package com.lanritec.platform.systempulse.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.cluster.internal.SystemPulse;
import com.lanritec.pegarules.pub.context.PRPulseMessage;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.messaging.util.LocalUUID;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** PULSE-1: the system pulse over the cluster's messaging. */
class SystemPulseImplTest {
    /**
     * Static, so it is shared by every test instance and a Note performed late still lands here;
     * poll removes each entry as it reads it.
     */
    static final BlockingQueue<String> PERFORMED = new LinkedBlockingQueue<>();

    private ClusterProvider provider;
    private SystemPulse pulse;

    static final class Note implements PRPulseMessage {
        private final String text;

        Note(String aText) {
            text = aText;
        }

        @Override
        public void perform() {
            PERFORMED.add(text);
        }
    }

    @BeforeEach
    void start() {
        Injector injector = Guice.createInjector(new PlatformModule());
        provider = injector.getInstance(ClusterProvider.class);
        // The provider is started before the pulse is used, because initialize takes the local
        // member's UUID from this provider.
        provider.start(injector.getInstance(ClusterConfiguration.class));
        pulse = injector.getInstance(SystemPulse.class);
    }

    @AfterEach
    void stop() {
        pulse.shutdown();
        provider.shutdown();
    }

    @Test
    void pulsesBeforeInitializeAreDeliveredAfterIt() throws Exception {
        // Sent before initialize, so the pulse must hold it and deliver it only once it is
        // initialized.
        pulse.broadcastToAllNodes(List.of(new Note("early")));
        pulse.initialize(new LocalUUID(provider.getLocalMember().getUUID()));
        assertEquals("early", PERFORMED.poll(30, TimeUnit.SECONDS));

        pulse.broadcastToRemoteNodes(List.of(new Note("remote only")));
        pulse.broadcastToAllNodes(List.of(new Note("all")));
        // Pulses arrive in the order sent, so the remote-only one would have come first.
        assertEquals("all", PERFORMED.poll(30, TimeUnit.SECONDS));

        // After this shutdown a broadcast is not performed, so the one-second poll returns null;
        // the after-each step then calls shutdown on the pulse a second time.
        pulse.shutdown();
        pulse.broadcastToAllNodes(List.of(new Note("after shutdown")));
        assertEquals(null, PERFORMED.poll(1, TimeUnit.SECONDS));
    }
}
