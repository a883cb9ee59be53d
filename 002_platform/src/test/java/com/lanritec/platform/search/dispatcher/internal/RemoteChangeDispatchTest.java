/*
 * Holds two tests. The first starts a cluster from the injector, installs the static engine and
 * modules hooks, subscribes a RemoteChangeConsumer to its broadcast topic, publishes four raw
 * messages, and checks that each bound RemoteChangeDispatcher receives the parsed changes in
 * order. The second resolves the four queue dispatcher providers, checks whether each yields a
 * single or a multiple dispatcher, and checks which strategy processes each item. The strategies
 * and dispatchers write into the shared queues and list declared below.
 */
package com.lanritec.platform.search.dispatcher.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.search.external.dispatcher.ChangeDescription.DispatchedChangeType;
import com.lanritec.pegarules.search.external.dispatcher.QueueDispatcher;
import com.lanritec.pegarules.search.external.dispatcher.RemoteChangeConsumer;
import com.lanritec.pegarules.search.external.dispatcher.RemoteChangeDispatcher;
import com.lanritec.pegarules.search.external.dispatcher.RemoteDispatchedChange;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.message.CoreMessage;
import com.lanritec.platform.message.MessageAPI;
import com.lanritec.platform.message.PRTopic;
import com.lanritec.platform.message.PRTopicConfig;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.dispatcher.IndexingStrategy;
import com.lanritec.platform.search.dispatcher.internal.provider.BatchQueueDispatcherProvider;
import com.lanritec.platform.search.dispatcher.internal.provider.ClassReindexQueueDispatcherProvider;
import com.lanritec.platform.search.dispatcher.internal.provider.ControlQueueDispatcherProvider;
import com.lanritec.platform.search.dispatcher.internal.provider.IncrementalQueueDispatcherProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** IDX-17: remote changes over the cluster's messaging reach every dispatcher; the queue dispatcher providers. */
class RemoteChangeDispatchTest {
    /**
     * Each dispatcher is bound as a method reference to one queue's add, so every dispatched
     * change lands in that queue for the test to poll.
     */
    private final BlockingQueue<RemoteDispatchedChange> first = new LinkedBlockingQueue<>();
    private final BlockingQueue<RemoteDispatchedChange> second = new LinkedBlockingQueue<>();
    private final List<String> processed = new ArrayList<>();

    /** A strategy of a queue that takes the items starting with its prefix. */
    private IndexingStrategy<String> strategy(String aPrefix) {
        return new IndexingStrategy<>() {
            // A strategy accepts by prefix, so the "a" strategy and the "ab" strategy would both
            // accept "abc". The order of the bound strategies therefore decides which one takes
            // it.
            public boolean accepts(String aItem) { return aItem.startsWith(aPrefix); }
            // Records the item as prefix:item, so the test can tell which strategy handled it.
            public void processQueueItem(String aItem) { processed.add(aPrefix + ":" + aItem); }
        };
    }

    /**
     * Each call builds a fresh injector with these bindings added to PlatformModule's.
     */
    private Injector injector() {
        return Guice.createInjector(new PlatformModule(), new AbstractModule() {
            @Override
            protected void configure() {
                Multibinder<RemoteChangeDispatcher> dispatchers = Multibinder.newSetBinder(binder(), RemoteChangeDispatcher.class);
                dispatchers.addBinding().toInstance(first::add);
                dispatchers.addBinding().toInstance(second::add);
                TypeLiteral<IndexingStrategy<String>> type = new TypeLiteral<>() { };
                // Batch gets one strategy, Control gets two ("a" then "ab"), Incremental gets
                // none, and ClassReindex gets one ("b").
                Multibinder.newSetBinder(binder(), type, Indexing.Batch.class).addBinding().toInstance(strategy("a"));
                Multibinder<IndexingStrategy<String>> control = Multibinder.newSetBinder(binder(), type, Indexing.Control.class);
                control.addBinding().toInstance(strategy("a"));
                control.addBinding().toInstance(strategy("ab"));
                // A set binding with no members still makes the qualified set injectable, so the
                // incremental provider receives an empty set.
                Multibinder.newSetBinder(binder(), type, Indexing.Incremental.class);
                Multibinder.newSetBinder(binder(), type, Indexing.ClassReindex.class).addBinding().toInstance(strategy("b"));
            }
        });
    }

    @Test
    void remoteChangeReachesEveryDispatcher() throws Exception {
        Injector injector = injector();
        SystemSettings settings = injector.getInstance(SystemSettings.class);
        // The engine's exec hook returns this injector's settings. The finally block resets the
        // hook to null.
        PREngineProvider.setExec(() -> settings);
        ClusterProvider cluster = injector.getInstance(ClusterProvider.class);
        // The cluster is started before the messaging instance is created, and is shut down in the
        // finally block.
        cluster.start(injector.getInstance(ClusterConfiguration.class));
        PRModulesProvider.set(injector.getInstance(PRModulesProvider.class));
        // Clears any CoreMessage instance left from an earlier run, so getInstance creates one
        // over the cluster just started.
        forgetCoreMessage();
        try {
            // as the node subscribes the consumer
            RemoteChangeConsumer consumer = injector.getInstance(RemoteChangeConsumer.class);
            MessageAPI messages = CoreMessage.getInstance();
            PRTopicConfig config = messages.getNewBroadcastTopicConfig();
            config.setTopicName(RemoteChangeConsumer.TOPIC);
            // The callback hands each message to the consumer together with the consumer's own
            // separator.
            config.setCallback(aChange -> consumer.consumeRemoteChange(aChange, RemoteChangeConsumer.SEPARATOR));
            PRTopic<?> topic = messages.createTopic(config);

            // Four messages: a valid SAVE, a message with only two parts, one whose third part is
            // "true" with an extra part after it, and one whose type is in lowercase.
            messages.publish(RemoteChangeConsumer.TOPIC, "Data-H20-Order|DATA-H20-ORDER O-1|SAVE");
            messages.publish(RemoteChangeConsumer.TOPIC, "too|short");
            messages.publish(RemoteChangeConsumer.TOPIC, "Data-H20-Order|DATA-H20-ORDER O-2|true|extra");
            messages.publish(RemoteChangeConsumer.TOPIC, "Data-H20-Order|DATA-H20-ORDER O-3|save");
            // Both dispatchers must receive the same three changes in the same order.
            for (BlockingQueue<RemoteDispatchedChange> received : List.of(first, second)) {
                // Delivery is asynchronous, so each poll waits up to 30 seconds. If a change never
                // arrives, the poll returns null and the next line fails.
                RemoteDispatchedChange change = received.poll(30, TimeUnit.SECONDS);
                assertEquals("Data-H20-Order", change.getClassName());
                assertEquals("DATA-H20-ORDER O-1", change.getKey());
                assertEquals(DispatchedChangeType.SAVE, change.getChangeType());
                // a message of fewer than three parts is dropped; "true..." is a delete; a type in another case is unknown
                assertEquals(DispatchedChangeType.DELETE, received.poll(30, TimeUnit.SECONDS).getChangeType());
                assertEquals(DispatchedChangeType.UNKNOWN, received.poll(30, TimeUnit.SECONDS).getChangeType());
                // The short final poll checks that no fourth change arrives, which confirms that
                // "too|short" produced nothing.
                assertNull(received.poll(500, TimeUnit.MILLISECONDS));
            }
            topic.close();
        } finally {
            // Teardown undoes setup in reverse order, so static hooks do not leak into other
            // tests.
            forgetCoreMessage();
            PRModulesProvider.set(null);
            cluster.shutdown();
            PREngineProvider.setExec(null);
        }
    }

    /** The core message is one per node, over its cluster: this test's is over its own cluster, and is not kept. */
    private static void forgetCoreMessage() throws ReflectiveOperationException {
        // Uses reflection to set the static field mInstance to null, so the next getInstance
        // builds a new instance.
        java.lang.reflect.Field instance = CoreMessage.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Looks up the provider by its full generic type and casts it to a javax.inject.Provider of a
     * String queue dispatcher, which is why the unchecked warning is suppressed.
     */
    private <P> QueueDispatcher<String> dispatcher(Injector aInjector, TypeLiteral<P> aProvider) {
        @SuppressWarnings("unchecked")
        javax.inject.Provider<QueueDispatcher<String>> provider = (javax.inject.Provider<QueueDispatcher<String>>) aInjector.getInstance(Key.get(aProvider));
        return provider.get();
    }

    @Test
    void providersGiveSingleOrMultipleDispatchers() {
        Injector injector = injector();
        QueueDispatcher<String> batch = dispatcher(injector, new TypeLiteral<BatchQueueDispatcherProvider<String>>() { });
        QueueDispatcher<String> control = dispatcher(injector, new TypeLiteral<ControlQueueDispatcherProvider<String>>() { });
        QueueDispatcher<String> incremental = dispatcher(injector, new TypeLiteral<IncrementalQueueDispatcherProvider<String>>() { });
        QueueDispatcher<String> reindex = dispatcher(injector, new TypeLiteral<ClassReindexQueueDispatcherProvider<String>>() { });
        // Batch and reindex, each with one strategy, yield SingleQueueDispatcher. Control, with
        // two strategies, and incremental, with none, yield MultipleQueueDispatcher.
        assertInstanceOf(SingleQueueDispatcher.class, batch);
        assertInstanceOf(MultipleQueueDispatcher.class, control);
        assertInstanceOf(MultipleQueueDispatcher.class, incremental);
        assertInstanceOf(SingleQueueDispatcher.class, reindex);

        // "abc" goes to the batch strategy "a". "xyz" starts with no bound prefix and adds
        // nothing.
        batch.dispatchIndexingQueueItem("abc");
        batch.dispatchIndexingQueueItem("xyz");
        // the first strategy that accepts the item takes it, and only that one
        control.dispatchIndexingQueueItem("abc");
        // "b" starts with neither "a" nor "ab", so the control dispatcher records nothing for it.
        control.dispatchIndexingQueueItem("b");
        // The incremental dispatcher has no strategies, so "abc" is not processed.
        incremental.dispatchIndexingQueueItem("abc");
        reindex.dispatchIndexingQueueItem("b1");
        // Worked through: a:abc comes from batch, the second a:abc from control, and b:b1 from
        // reindex.
        assertEquals(List.of("a:abc", "a:abc", "b:b1"), processed);
    }
}
