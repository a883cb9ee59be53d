/*
 * Tests IQueueProcessorTraceManager on a started cluster. A trace of a queue is posted in the
 * Hazelcast map QueueProcessorTraceRequests and blocks until the next item of that queue claims
 * it. It then returns a URL that names the claiming connection and node. A second trace of the
 * same queue is refused while one is pending, stopping a trace ends it with an exception, and
 * QueueConsumer asks the tracer before each item. The cluster is started once for the class and
 * shut down after all tests, so the tests share it.
 */
package com.lanritec.platform.executor.queueprocessor.internal.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.hazelcast.core.HazelcastInstance;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.pub.TimeCounter;
import com.lanritec.pegarules.pub.context.EnqueueOperationConfig;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.QueueProcessorTraceException;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.session.external.mgmt.QueueProcessorMessageManager;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorTraceInfo;
import com.lanritec.stubs.engine.EngineThread;
import com.lanritec.stubs.engine.JdbcDataProvider;
import com.lanritec.stubs.engine.QueueConsumer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** QP-4: tracing the next item of a queue processor across the cluster. */
class QueueProcessorTraceManagerTest {
    private static Injector injector;
    private static ClusterProvider provider;

    @BeforeAll
    static void start() {
        injector = Guice.createInjector(new PlatformModule());
        provider = injector.getInstance(ClusterProvider.class);
        provider.start(injector.getInstance(ClusterConfiguration.class));
    }

    @AfterAll
    static void stop() {
        provider.shutdown();
    }

    /**
     * Runs the blocking trace on another thread, waiting at most 20000 ms. The checked exception
     * is wrapped so the future completes exceptionally.
     */
    private static CompletableFuture<String> traceAsync(IQueueProcessorTraceManager aManager, String aRequestor) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return aManager.trace("qpOrders", new QueueProcessorTraceInfo(aRequestor, "qpOrders"), new TimeCounter(20000));
            } catch (QueueProcessorTraceException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Polls up to 100 times at 50 ms intervals until the request for qpOrders shows up in the
     * cluster map. On timeout it returns silently and leaves the next assertions to fail.
     */
    private static void awaitRequest() throws InterruptedException {
        HazelcastInstance hazelcast = provider.getClusterObject();
        for (int i = 0; i < 100 && !hazelcast.getMap("QueueProcessorTraceRequests").containsKey("qpOrders"); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    void traceIsAnsweredByTheNextItemAndASecondRequestIsRefused() throws Exception {
        IQueueProcessorTraceManager manager = injector.getInstance(IQueueProcessorTraceManager.class);

        CompletableFuture<String> first = traceAsync(manager, "RQ1");
        awaitRequest();
        // While RQ1 is waiting, a trace of the same queue by another requestor is refused.
        QueueProcessorTraceException refused = assertThrows(QueueProcessorTraceException.class,
                () -> manager.trace("qpOrders", new QueueProcessorTraceInfo("RQ2", "qpOrders"), new TimeCounter(1000)));
        assertTrue(refused.getMessage().contains("is being traced currently"));
        // No trace is pending for qpMail, so an item of that queue gets no source requestor.
        assertNull(manager.getSourceRequestorIDToTraceIfApplicable("qpMail", "node-1", "B1"));

        manager.stopTraceRequest("RQ1");
        ExecutionException stopped = assertThrows(ExecutionException.class, () -> first.get(10, TimeUnit.SECONDS));
        // The cause is unwrapped twice: the ExecutionException wraps the IllegalStateException
        // from traceAsync, which wraps the trace exception.
        assertInstanceOf(QueueProcessorTraceException.class, stopped.getCause().getCause());

        CompletableFuture<String> second = traceAsync(manager, "RQ3");
        awaitRequest();
        String source = null;
        // Polls until the pending trace can be claimed by item B1 of node-1.
        for (int i = 0; i < 100 && source == null; i++) {
            source = manager.getSourceRequestorIDToTraceIfApplicable("qpOrders", "node-1", "B1");
            Thread.sleep(50);
        }
        assertEquals("RQ3", source);
        // the trace is claimed once: a second item of the key is not traced
        assertNull(manager.getSourceRequestorIDToTraceIfApplicable("qpOrders", "node-1", "B2"));
        String url = second.get(10, TimeUnit.SECONDS);
        // The returned URL carries the claiming connection B1 and node node-1 in encoded form.
        assertTrue(url.contains("ConnectionID%3DB1%26NodeID%3Dnode-1"), url);
    }

    @Test
    void theQueueConsumerAsksTheTracerBeforeEachItemOfItsQueue() throws Exception {
        IQueueProcessorTraceManager manager = injector.getInstance(IQueueProcessorTraceManager.class);
        EngineThread thread = (EngineThread) injector.getInstance(PRThread.class);
        ThreadContainer.set(thread);
        try {
            // Registers qpOrders with the ProcessOrder activity and commits one message so the
            // consumer has an item to take.
            injector.getInstance(QueueProcessorRegistrar.class).register("qpOrders", new QueueProcessorConfig("ProcessOrder", null, false));
            thread.getActivities().register("ProcessOrder", (aThread, aMessage, aParameters) -> "processed");
            injector.getInstance(QueueProcessorMessageManager.class).getDedicatedQueueProcessor("qpOrders")
                    .enqueue(thread.createPage("Data-Order", ""), new EnqueueOperationConfig().withAccessGroup("Orders:Users"));
            thread.getDatabase().commit();

            CompletableFuture<String> trace = traceAsync(manager, "RQ4");
            awaitRequest();
            // The consumer is given the manager's lookup and calls it before its item. The trace
            // is therefore claimed by this thread's requestor.
            assertTrue(new QueueConsumer(thread, (JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class), "qpOrders", 0,
                    manager::getSourceRequestorIDToTraceIfApplicable).consumeNext());
            String url = trace.get(10, TimeUnit.SECONDS);
            assertTrue(url.contains("ConnectionID%3D" + thread.getRequestor().getRequestorId()), url);
        } finally {
            ThreadContainer.set(null);
        }
    }
}
