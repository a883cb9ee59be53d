/*
 * Enqueues through dedicated queue processors registered on a fresh PlatformModule injector and
 * reads the stored messages back through the thread's Database. A non-delayed processor writes a
 * System-Message-QueueProcessor item with the activity, access group, tenant and queuing node. A
 * delayed processor writes a SCHEDULED delayed item instead. The repair test moves a hand-made
 * broken item into the delayed items, resetting attempts and error details, and then lets a
 * QueueConsumer run and remove it.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.exec.external.util.TenantIdentifier;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.EnqueueOperationConfig;
import com.lanritec.pegarules.pub.context.PRQueueException;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.session.external.mgmt.QueueProcessorMessageManager;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;
import com.lanritec.stubs.engine.EngineThread;
import com.lanritec.stubs.engine.JdbcDataProvider;
import com.lanritec.stubs.engine.QueueConsumer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** QP-2: enqueue to dedicated and delayed processors, and repair of broken items. */
class AbstractQueueProcessorTest {
    private PRThread thread;
    private Database database;
    private QueueProcessorMessageManager manager;
    private JdbcDataProvider data;

    @BeforeEach
    void build() throws Exception {
        // A new injector for each test, so processor registrations and the current thread start
        // fresh.
        Injector injector = Guice.createInjector(new PlatformModule());
        thread = injector.getInstance(PRThread.class);
        ThreadContainer.set(thread);
        database = thread.getDatabase();
        manager = injector.getInstance(QueueProcessorMessageManager.class);
        data = (JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class);
        QueueProcessorRegistrar registrar = injector.getInstance(QueueProcessorRegistrar.class);
        // "qpMail" has false as its third argument and "qpReminder" has true; the test below shows
        // that qpReminder items go to the delayed-item class.
        registrar.register("qpMail", new QueueProcessorConfig("SendMail", null, false));
        registrar.register("qpReminder", new QueueProcessorConfig("SendReminder", null, true));
        ClipboardPage any = thread.createPage("Code-Pega-List", "");
        // Broken and delayed items left by earlier tests are deleted and committed; the empty page
        // only fills the required page argument.
        database.executeRDB("delete from {Class:System-Message-QueueProcessor-BrokenItem}", any);
        database.executeRDB("delete from {Class:System-Message-QueueProcessor-DelayedItem}", any);
        database.commit();
    }

    @AfterEach
    void clear() throws Exception {
        database.rollback();
        // Clears the current thread so the next test does not find this one.
        ThreadContainer.set(null);
    }

    private ClipboardPage mail(String aTo) {
        ClipboardPage mail = thread.createPage("Data-Mail", "");
        mail.putString("To", aTo);
        return mail;
    }

    @Test
    void dedicatedAndDelayedMessagesCarryTheirWrapperFields() throws Exception {
        // The returned id is the message key, used below to open the stored item.
        String id = manager.getDedicatedQueueProcessor("qpMail").enqueue(mail("a@example.org"), new EnqueueOperationConfig().withAccessGroup("Mail:Users"));
        String delayedId = manager.getDedicatedQueueProcessor("qpReminder").enqueue(mail("b@example.org"), new EnqueueOperationConfig().withAccessGroup("Mail:Users"));
        // Committed so the reads below see both items.
        database.commit();

        ClipboardPage message = database.open("System-Message-QueueProcessor " + id, false);
        assertEquals("SendMail", message.getString("pyActivityName"));
        assertEquals("Mail:Users", message.getString("pxAccessGroup"));
        // With no tenant given, the message is stamped with the default shared tenant's hash.
        assertEquals(TenantIdentifier.oDefaultShared.getTenantHash(), message.getString("pzTenantId"));
        assertEquals(thread.getPublicAPI().getRequestor().getNode().getNodeUniqueID(), message.getString("pxQueuingNodeId"));
        // The enqueued page is embedded whole under pzContent.
        assertEquals("a@example.org", message.getProperty("pzContent").getPageValue().getString("To"));

        ClipboardPage scheduled = database.open("System-Message-QueueProcessor-DelayedItem " + delayedId, false);
        assertEquals("SCHEDULED", scheduled.getString("pyItemStatus"));
        assertEquals("SendReminder", scheduled.getString("pyActivityName"));
        // The delayed item is stored only in the delayed-item class, not in the plain queue class.
        assertNull(database.open("System-Message-QueueProcessor " + delayedId, false));

        // with no access group given and no current application, the enqueue is refused
        PRQueueException refused = assertThrows(PRQueueException.class,
                () -> manager.getDedicatedQueueProcessor("qpMail").enqueue(mail("c@example.org"), new EnqueueOperationConfig()));
        assertTrue(refused.getMessage().contains("Unable to find current application"), refused.getMessage());
        // a locked message needs a pzInsKey
        assertThrows(PRQueueException.class, () -> manager.getDedicatedQueueProcessor("qpMail").enqueue(mail("d@example.org"),
                new EnqueueOperationConfig().withAccessGroup("Mail:Users").withLockConfig(
                        new com.lanritec.pegarules.pub.context.QueueProcessorLockConfiguration(
                                com.lanritec.pegarules.pub.context.QueueProcessorLockConfiguration.LOCK_TYPE.DEFAULT))));
    }

    @Test
    void repairMovesABrokenItemToTheScheduledItems() throws Exception {
        // Built by hand with three attempts and an error text, so the repair can be seen resetting
        // both.
        ClipboardPage broken = thread.createPage("System-Message-QueueProcessor-BrokenItem", "");
        broken.putString("pxObjClass", "System-Message-QueueProcessor-BrokenItem");
        broken.putString("pzMessageID", "M-broken");
        broken.putString("pyActivityName", "SendReminder");
        broken.putString("pyQueueProcessorName", "qpReminder");
        broken.putString("pzAttempts", "3");
        broken.putString("pzProcessingErrorDetails", "mail server down");
        database.save(broken, false, false);
        database.commit();

        // The repair returns true and moves the item under the same id from the broken-item class
        // to the delayed-item class.
        assertTrue(manager.getDedicatedQueueProcessor("qpReminder").repair("M-broken"));
        assertNull(database.open("System-Message-QueueProcessor-BrokenItem M-broken", false));
        ClipboardPage repaired = database.open("System-Message-QueueProcessor-DelayedItem M-broken", false);
        assertEquals("SCHEDULED", repaired.getString("pyItemStatus"));
        assertEquals("0", repaired.getString("pzAttempts"));
        assertEquals("SendReminder", repaired.getString("pyActivityName"));
        assertEquals("", repaired.getString("pzProcessingErrorDetails"));

        // its time has come: the processor's consumer runs it and removes it
        List<String> reminded = new ArrayList<>();
        ((EngineThread) thread).getActivities().register("SendReminder", (aThread, aItem, aParameters) -> {
            reminded.add(aItem.getString("pzMessageID"));
            return "sent";
        });
        // consumeNext returns true after it ran an item; the activity gets the item page, so it
        // records the message id.
        assertTrue(new QueueConsumer((EngineThread) thread, data, "qpReminder", 0).consumeNext());
        assertEquals(List.of("M-broken"), reminded);
        assertNull(database.open("System-Message-QueueProcessor-DelayedItem M-broken", false));

        // an unknown item is not repaired: the code reports it as not found
        PRQueueException unknown = assertThrows(PRQueueException.class, () -> manager.getDedicatedQueueProcessor("qpReminder").repair("M-unknown"));
        assertTrue(unknown.getMessage().contains("not found"), unknown.getMessage());
    }
}
