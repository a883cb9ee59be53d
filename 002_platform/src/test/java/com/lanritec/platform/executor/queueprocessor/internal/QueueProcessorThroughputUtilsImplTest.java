/*
 * Tests how QueueProcessorThroughputUtilsImpl sums pxRecordsProcessed over
 * Data-Decision-DDF-Run-Partition rows for each work ID. The sums cover only registered processors
 * and are saved in a single Log-QueueProcessor-Metrics instance. Setup seeds four partition rows
 * for three work IDs and registers two of them, and each test rolls back at the end.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorThroughputUtils;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** QP-3: the throughput of the registered queue processors from the data flow run partitions. */
class QueueProcessorThroughputUtilsImplTest {
    private PRThread thread;
    private PublicAPI tools;
    private Injector injector;

    @BeforeEach
    void build() throws Exception {
        injector = Guice.createInjector(new PlatformModule());
        thread = injector.getInstance(PRThread.class);
        ThreadContainer.set(thread);
        tools = thread.getPublicAPI();
        Database database = thread.getDatabase();
        // Clears the partition and metrics tables so the sums and the metrics instance come only
        // from the rows seeded here.
        database.executeRDB("delete from {Class:Data-Decision-DDF-Run-Partition}", tools.createPage("Code-Pega-List", ""));
        database.executeRDB("delete from {Class:Log-QueueProcessor-Metrics}", tools.createPage("Code-Pega-List", ""));
        partition("qpOrders", "1", 5);
        partition("qpOrders", "2", 7);
        partition("qpMail", "1", 3);
        // This work ID has rows but is never registered, so the expected results leave it out.
        partition("qpUnregistered", "1", 4);
        // The seeded rows are committed before the processors are registered.
        database.commit();
        QueueProcessorRegistrar registrar = injector.getInstance(QueueProcessorRegistrar.class);
        registrar.register("qpOrders", new QueueProcessorConfig("ProcessOrder", ".OrderID", false));
        registrar.register("qpMail", new QueueProcessorConfig("SendMail", null, false));
    }

    @AfterEach
    void clear() throws Exception {
        thread.getDatabase().rollback();
        ThreadContainer.set(null);
    }

    /**
     * Saves one partition row with its record count but does not commit it; the caller commits.
     */
    private void partition(String aWorkId, String aPartition, int aRecords) {
        ClipboardPage row = tools.createPage("Data-Decision-DDF-Run-Partition", "");
        row.putString("pxWorkID", aWorkId);
        row.putString("pxPartitionID", aPartition);
        row.putString("pxRecordsProcessed", Integer.toString(aRecords));
        thread.getDatabase().save(row, false, false);
    }

    @Test
    void savesTheMetricsOfTheRegisteredProcessorsWithCountsOfTheRows() throws Exception {
        QueueProcessorThroughputUtilsImpl utils = (QueueProcessorThroughputUtilsImpl) injector.getInstance(QueueProcessorThroughputUtils.class);
        utils.updateThroughput(tools);
        thread.getDatabase().commit();

        Map<String, Integer> all = utils.getRecordsProcessedByAllQPsTillNow(tools, null);
        // The totals are qpOrders 5 + 7 = 12 and qpMail 3; the 4 records of the unregistered ID
        // are not counted.
        assertEquals(Map.of("qpOrders", 12, "qpMail", 3), all);
        assertEquals(12, utils.getRecordsProcessedByQP(tools, "qpOrders"));

        ClipboardPage metrics = thread.getDatabase().open(QueueProcessorThroughputUtilsImpl.LOG_QUEUEPROCESSOR_METRICS_DEFAULT, false);
        assertNotNull(metrics);
        // The metrics page holds one entry per registered processor.
        assertEquals(2, metrics.getProperty("pzQPMetrics").size());
        assertEquals(12, recordsOf(metrics, "qpOrders"));
        assertEquals(3, recordsOf(metrics, "qpMail"));

        // a second round keeps one instance and takes the new counts
        partition("qpMail", "2", 6);
        utils.updateThroughput(tools);
        thread.getDatabase().commit();
        metrics = thread.getDatabase().open(QueueProcessorThroughputUtilsImpl.LOG_QUEUEPROCESSOR_METRICS_DEFAULT, false);
        // There are still two entries after the second update, so it replaces the counts instead
        // of appending entries.
        assertEquals(2, metrics.getProperty("pzQPMetrics").size());
        assertEquals(9, recordsOf(metrics, "qpMail"));
        assertEquals(12, recordsOf(metrics, "qpOrders"));
    }

    /**
     * Finds a processor's count in the pzQPMetrics page list, which is indexed from 1, and returns
     * -1 when no entry names it so the assertion fails.
     */
    private static int recordsOf(ClipboardPage aMetrics, String aQueueProcessor) {
        for (int i = 1; i <= aMetrics.getProperty("pzQPMetrics").size(); i++) {
            ClipboardPage entry = aMetrics.getProperty("pzQPMetrics").getPageValue(i);
            if (aQueueProcessor.equals(entry.getString("pyQueueProcessorName"))) {
                return entry.getInteger("pxRecordsProcessed");
            }
        }
        return -1;
    }
}
