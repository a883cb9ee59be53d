/*
 * Tests the core message service and the notification engine over a running cluster. One cluster
 * is started for the whole class, with the maximum message size set to 300 through a system
 * property. The engine and module providers are set statically so the singletons CoreMessage and
 * NotificationModule can find them; the final teardown reverses this in the opposite order. One
 * test publishes to a topic and checks size validation and delivery after close. The other
 * publishes notifications that reach only subscribers whose class, tenant and filter match, and
 * reads the publish metrics.
 */
package com.lanritec.platform.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.message.broadcast.MessageInbound;
import com.lanritec.platform.message.internal.broadcast.NotificationEngine;
import com.lanritec.platform.message.internal.broadcast.NotificationModule;
import com.lanritec.platform.message.internal.monitor.NotificationMonitorService;
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MSG-1, MSG-2: the core message over the cluster's topics, and notifications through it. */
class CoreMessageTest {
    private static ClusterProvider provider;

    @BeforeAll
    static void start() {
        // Must be set before the injector and cluster start, since the core message service reads
        // the limit that getMaximumMessageSize later reports as 300.
        System.setProperty("messaging/core-message/message-size", "300");
        Injector injector = Guice.createInjector(new PlatformModule());
        SystemSettings settings = injector.getInstance(SystemSettings.class);
        PREngineProvider.setExec(() -> settings);
        provider = injector.getInstance(ClusterProvider.class);
        provider.start(injector.getInstance(ClusterConfiguration.class));
        // The singleton lookups used by the tests go through these static providers, so they are
        // set only after the cluster is running.
        PRModulesProvider.set(injector.getInstance(PRModulesProvider.class));
    }

    @AfterAll
    static void stop() {
        System.clearProperty("messaging/core-message/message-size");
        PRModulesProvider.set(null);
        PREngineProvider.setExec(null);
        provider.shutdown();
    }

    private static void awaitCount(long aExpected, LongSupplier aCount) throws InterruptedException {
        // Polls at most 300 times 100 ms, about 30 seconds, then asserts, so a timeout fails
        // showing the last count seen.
        for (int i = 0; i < 300 && aCount.getAsLong() != aExpected; i++) {
            Thread.sleep(100);
        }
        assertEquals(aExpected, aCount.getAsLong());
    }

    @Test
    void topicDeliversAndSizeIsChecked() throws Exception {
        MessageAPI api = CoreMessage.getInstance();
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        PRTopicConfig config = api.getNewBroadcastTopicConfig();
        config.setTopicName("orders");
        config.setCallback(received::add);
        PRTopic<String> topic = api.createTopic(config);

        api.publish("orders", "hello");
        assertEquals("hello", received.poll(30, TimeUnit.SECONDS));

        assertEquals(300, api.getMaximumMessageSize());
        assertTrue(api.validateAndGetMessageSize("orders", "small", "shared") <= 300);
        // An oversized message is not refused here: the size of 400 x's comes back above the limit
        // for the caller to act on.
        assertTrue(api.validateAndGetMessageSize("orders", "x".repeat(400), "shared") > 300);

        topic.close();
        // After close the callback no longer receives, so a publish to the same name yields
        // nothing within a second.
        api.publish("orders", "after close");
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    /** Serializable in type only: its field is not. */
    static final class Unserializable implements Serializable {
        /**
         * A plain Object cannot be serialized, so measuring this message's size fails although its
         * class declares Serializable.
         */
        private final Object payload = new Object();
    }

    @Test
    void notificationReachesTheSubscribersOfItsClassAndTenant() throws Exception {
        NotificationModule module = NotificationModule.getInstance();
        NotificationEngine engine = module.getNotificationEngine();
        NotificationMonitorService monitor = module.getNotificationMonitorService();
        BlockingQueue<MessageInbound> shared = new LinkedBlockingQueue<>();
        BlockingQueue<MessageInbound> other = new LinkedBlockingQueue<>();
        // Subscriber for tenant "shared" whose filter passes only messages whose context contains
        // "open".
        module.getSubscriptionManager().subscribe("Data-Order", message -> message.getContext().contains("open"),
                (message, subscription) -> shared.add(message), "shared");
        // Same class but tenant "other" and no filter, so it should receive nothing published for
        // "shared".
        module.getSubscriptionManager().subscribe("Data-Order", null, (message, subscription) -> other.add(message), "other");

        engine.publishMessage(engine.createMessage("{\"pxObjClass\":\"Data-Order\",\"status\":\"closed\"}", "shared"), "shared");
        engine.publishMessage(engine.createMessage("{\"pxObjClass\":\"Data-Order\",\"status\":\"open\"}", "shared"), "shared");
        MessageInbound message = shared.poll(30, TimeUnit.SECONDS);
        assertEquals("Data-Order", message.getClassName());
        assertTrue(message.getContext().contains("open"));
        assertNull(other.poll(1, TimeUnit.SECONDS));
        // Only the "open" message was delivered; the "closed" one was filtered out.
        assertNull(shared.poll(0, TimeUnit.SECONDS));

        // Both publishes count as successes, including the one the filter dropped, so success
        // counts publishes and not deliveries.
        awaitCount(2, () -> monitor.getPublishMetrics("shared", "NM-DATA-ORDER").getSuccessMsgCount());
        assertEquals(2, monitor.getPublishMetrics().getSuccessMsgCount());

        // The serialization failure becomes PushRuntimeException and is counted as one failure
        // under the same tenant and topic.
        assertThrows(PushRuntimeException.class, () -> CoreMessage.getInstance().validateAndGetMessageSize("NM-DATA-ORDER", new Unserializable(), "shared"));
        awaitCount(1, () -> monitor.getPublishMetrics("shared", "NM-DATA-ORDER").getFailureMsgCount());
        // A payload without pxObjClass is refused.
        assertThrows(IllegalArgumentException.class, () -> engine.publishMessage(engine.createMessage("{}", "shared"), "shared"));
    }
}
