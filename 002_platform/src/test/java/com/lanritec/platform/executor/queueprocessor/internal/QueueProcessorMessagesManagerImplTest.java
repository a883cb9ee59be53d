/*
 * Tests the queue processor message manager on one PRThread. Enqueued messages are held until that
 * thread's database commit writes them to pr_sys_queue_messages, and a rollback drops them.
 * Pending messages can be serialized and adopted by another thread, and a commit fails when their
 * queue is no longer registered. QueueConsumer runs each message's activity. Every test starts
 * from an empty message table and rolls back the thread's transaction at the end. Table reads go
 * through connections of their own rather than through the thread's transaction.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.EnqueueOperationConfig;
import com.lanritec.pegarules.pub.context.PRQueueException;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.session.external.mgmt.QueueProcessorMessageManager;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.executor.queueprocessor.AsyncProcessorException;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorThroughputUtils;
import com.lanritec.stubs.engine.EngineThread;
import com.lanritec.stubs.engine.JdbcDataProvider;
import com.lanritec.stubs.engine.QueueConsumer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** QP-1: messages enqueued in a transaction reach their queue at its commit and are dropped at its rollback; the queue's consumer takes them. */
class QueueProcessorMessagesManagerImplTest {
    private Injector injector;
    private PRThread thread;
    private QueueProcessorMessageManager manager;

    /**
     * Builds an injector, makes its PRThread current and registers pzStandardProcessor. The
     * expected rows show the partition key taken from the order's OrderID. It is static so a test
     * can start a second, independent engine.
     */
    private static Injector engine() {
        Injector injector = Guice.createInjector(new PlatformModule());
        ThreadContainer.set(injector.getInstance(PRThread.class));
        injector.getInstance(QueueProcessorRegistrar.class).register("pzStandardProcessor", new QueueProcessorConfig(null, ".OrderID", false));
        return injector;
    }

    @BeforeEach
    void build() throws Exception {
        injector = engine();
        thread = injector.getInstance(PRThread.class);
        manager = injector.getInstance(QueueProcessorMessageManager.class);
        // Empties the message table so each queued lookup finds only rows this test wrote.
        try (Connection connection = ((JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class)).connect();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM pr_sys_queue_messages")) {
            statement.executeUpdate();
        }
    }

    @AfterEach
    void clear() throws Exception {
        // Discards anything still pending on the thread so it cannot leak into the next test.
        thread.getDatabase().rollback();
        ThreadContainer.set(null);
    }

    /**
     * Returns the stored row as queue/partition/activity, or null when no row has the message id.
     */
    private String queued(String aMessageId) throws Exception {
        try (Connection connection = ((JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class)).connect();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT pyqueuename || '/' || pxpartitionkey || '/' || pyactivityname FROM pr_sys_queue_messages WHERE pzmessageid = ?")) {
            statement.setString(1, aMessageId);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Enqueues a Data-Order page with the given OrderID on the standard processor for the
     * ProcessOrder activity, and returns the new message id.
     */
    private String enqueue(String aOrderId) {
        ClipboardPage order = thread.createPage("Data-Order", "");
        order.putString("OrderID", aOrderId);
        return manager.getStandardQueueProcessor().enqueue("ProcessOrder", order, new EnqueueOperationConfig().withAccessGroup("Orders:Users"));
    }

    @Test
    void messageReachesTheQueueAtCommitAndIsDroppedAtRollback() throws Exception {
        String committed = enqueue("O-1");
        // Before the commit, the message exists only in the thread's pending state and not in the
        // table.
        assertEquals(null, queued(committed));
        thread.getDatabase().commit();
        assertEquals("pzStandardProcessor/O-1/ProcessOrder", queued(committed));

        String rolledBack = enqueue("O-2");
        thread.getDatabase().rollback();
        // Committing after the rollback writes nothing for O-2, which shows the rollback discarded
        // the message rather than keeping it for later.
        thread.getDatabase().commit();
        assertEquals(null, queued(rolledBack));

        // a dedicated processor that is not registered cannot take messages
        ClipboardPage order = thread.createPage("Data-Order", "");
        // The unregistered processor is rejected at enqueue time, not at commit.
        assertThrows(PRQueueException.class, () -> manager.getDedicatedQueueProcessor("qpUnknown").enqueue(order, new EnqueueOperationConfig()));
    }

    @Test
    void serializedMessagesAdoptedByAnotherThreadAreCommittedThere() throws Exception {
        String first = enqueue("O-3");
        String second = enqueue("O-4");
        // The serialized form is keyed by queue name and holds one byte array per pending message,
        // two here.
        Map<String, List<byte[]>> serialized = manager.getSerializedForm();
        assertEquals(2, serialized.get("pzStandardProcessor").size());
        // Rolling back the original thread drops its own copies, so any rows written later can
        // only come from the adopting thread.
        thread.getDatabase().rollback();

        Injector other = engine();
        PRThread otherThread = other.getInstance(PRThread.class);
        other.getInstance(QueueProcessorMessageManager.class).adoptSerializedForm(serialized);
        otherThread.getDatabase().commit();
        // engine() made the other thread current; this makes the test's own thread current again.
        ThreadContainer.set(thread);
        assertEquals("pzStandardProcessor/O-3/ProcessOrder", queued(first));
        assertEquals("pzStandardProcessor/O-4/ProcessOrder", queued(second));
    }

    @Test
    void commitOfAQueueNoLongerRegisteredFailsAndKeepsItsMessages() throws Exception {
        QueueProcessorRegistrar registrar = injector.getInstance(QueueProcessorRegistrar.class);
        registrar.register("qpMail", new QueueProcessorConfig("SendMail", null, false));
        ClipboardPage mail = thread.createPage("Data-Mail", "");
        mail.putString("To", "someone@example.org");
        String id = manager.getDedicatedQueueProcessor("qpMail").enqueue(mail, new EnqueueOperationConfig().withAccessGroup("Mail:Users"));
        // Unregisters the queue after the message is already pending, so only the commit sees the
        // missing registration.
        registrar.getQueueProcessorConfigs().remove("qpMail");

        assertThrows(AsyncProcessorException.class, () -> thread.getDatabase().commit());
        // The failed commit keeps the message in the dedicated processor's deferred list, and
        // nothing reaches the table.
        assertEquals(1, ((QueueProcessorMessagesManagerImpl) manager).getDedicatedQueueProcessorMap().get("qpMail").getDeferredMessages().size());
        assertEquals(null, queued(id));
    }

    @Test
    void consumerRunsTheActivityOfEachMessageAndKeepsAFailedOneAsABrokenItem() throws Exception {
        EngineThread engine = (EngineThread) thread;
        List<String> processed = new ArrayList<>();
        // The activity reads OrderID from the message's pzContent page and throws for O-bad, so
        // one message succeeds and one fails.
        engine.getActivities().register("ProcessOrder", (aThread, aMessage, aParameters) -> {
            String orderId = aMessage.getProperty("pzContent").getPageValue().getString("OrderID");
            if (orderId.equals("O-bad")) {
                throw new IllegalStateException("order " + orderId + " rejected");
            }
            processed.add(orderId);
            return "processed " + orderId;
        });
        String good = enqueue("O-7");
        String bad = enqueue("O-bad");
        thread.getDatabase().commit();

        QueueConsumer consumer = new QueueConsumer(engine, (JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class), "pzStandardProcessor", 100);
        // Two messages are consumed and the third call returns false once the queue is empty.
        assertTrue(consumer.consumeNext());
        assertTrue(consumer.consumeNext());
        assertFalse(consumer.consumeNext());
        assertEquals(List.of("O-7"), processed);
        // Both rows leave the queue, whether the activity succeeded or failed.
        assertNull(queued(good));
        assertNull(queued(bad));
        // The failed message is kept as a BrokenItem keyed by its message id, recording one
        // attempt and the exception text.
        ClipboardPage broken = thread.getDatabase().open("System-Message-QueueProcessor-BrokenItem " + bad, false);
        assertEquals("1", broken.getString("pzAttempts"));
        assertTrue(broken.getString("pzProcessingErrorDetails").contains("rejected"), broken.getString("pzProcessingErrorDetails"));
    }

    @Test
    void consumerOnAThreadOfItsOwnLeavesTheCallersTransactionAndCountsWhatItProcessed() throws Exception {
        // as the node starts each consumer: on an async requestor's thread with its own queue messages
        EngineThread own = (EngineThread) injector.getInstance(Key.get(PRThread.class, Names.named("AsyncRequestor")));
        injector.getInstance(QueueProcessorMessageManagers.class).forThread(own);
        own.getActivities().register("ProcessOrder", (aThread, aMessage, aParameters) -> "processed");
        QueueProcessorThroughputUtils throughput = injector.getInstance(QueueProcessorThroughputUtils.class);
        // Baseline count for the standard processor, taken as 0 when it has no entry yet.
        int before = throughput.getRecordsProcessedByAllQPsTillNow(thread.getPublicAPI(), null).getOrDefault("pzStandardProcessor", 0);
        String committed = enqueue("O-5");
        thread.getDatabase().commit();
        // O-6 stays uncommitted in the caller's transaction while the other thread consumes.
        String open = enqueue("O-6");

        assertTrue(new QueueConsumer(own, (JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class), "pzStandardProcessor", 100).consumeNext());
        // Rolling back the caller drops O-6, so the consumer on the other thread took only the
        // committed O-5 and the count rises by exactly one.
        thread.getDatabase().rollback();
        assertNull(queued(committed));
        assertNull(queued(open));
        assertEquals(before + 1, throughput.getRecordsProcessedByAllQPsTillNow(thread.getPublicAPI(), null).get("pzStandardProcessor"));
    }
}
