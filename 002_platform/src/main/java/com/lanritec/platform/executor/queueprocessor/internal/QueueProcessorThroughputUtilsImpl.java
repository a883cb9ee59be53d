/*
 * Computes and persists throughput for each queue processor from data flow run partition records.
 * updateThroughput sums the processed records per work ID in one grouped query and keeps only the
 * work IDs that the registrar holds a queue processor config for. It then opens the stored
 * Log-QueueProcessor-Metrics instance, merges the new counts into it through
 * QueueProcessorThroughput and saves the result as a new page. getRecordsProcessedByQP runs a
 * separate sum query for a single name. getThroughput returns the stored throughput, or one built
 * from a null page when the open fails. Under debug logging, each metrics page's pzQPMetrics
 * entries and their snapshots are dumped.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.google.inject.Inject;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorThroughputUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class QueueProcessorThroughputUtilsImpl implements QueueProcessorThroughputUtils {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper("QueueProcessorThroughput");
    private static final String DEFAULT = "DEFAULT";
    /**
     * Handle of the stored metrics instance that getExistingThroughputOfAllQPsFromDB opens;
     * saveThroughtputToDB sets the matching class and the DEFAULT purpose on the page it saves.
     */
    public static final String LOG_QUEUEPROCESSOR_METRICS_DEFAULT = StringUtils.concat(1, "Log-QueueProcessor-Metrics", " ", DEFAULT);
    /**
     * Grouping by pxworkid yields one row per work ID with its summed count; the quoted aliases
     * match PX_WORK_ID and PX_RECORDS_PROCESSED, which is how the result pages are read back.
     */
    static final String FETCH_ALLRECORDS_IN_PARTITION_TABLE = "select pxworkid as \"pxWorkID\" , sum(pxrecordsprocessed) as \"pxRecordsProcessed\" from {Class:Data-Decision-DDF-Run-Partition} group by pxworkid";
    /**
     * The name is read from pyPreparedValues(1) on a page named qpDetailsPage, which is why
     * getRecordsProcessedByQP creates its list page under that name.
     */
    static final String FETCH_QPRECORD_IN_PARTITION_TABLE = "select sum(pxrecordsprocessed) as \"pxRecordsProcessed\" from {Class:Data-Decision-DDF-Run-Partition} where pxworkid={qpDetailsPage.pyPreparedValues(1)}";
    private static final String PX_RECORDS_PROCESSED = "pxRecordsProcessed";
    private static final String PX_WORK_ID = "pxWorkID";
    private QueueProcessorRegistrar qpRegistrar;

    @Inject
    public QueueProcessorThroughputUtilsImpl(QueueProcessorRegistrar qpRegistrar) {
        this.qpRegistrar = qpRegistrar;
    }


    @Override
    public void updateThroughput(PublicAPI tools) {

        // Query the partition table to fetch all the records processed info
        HashMap<String, Integer> recordsProcessed = getRecordsProcessedByAllQPsTillNow(tools, null);

        // An empty map can come from a failed query, from no partition rows, or from no registered
        // queue processor; in each case the metrics instance is neither opened nor saved.
        if (!recordsProcessed.isEmpty()) {

            // Query the old throughput and update it with the new records processed
            QueueProcessorThroughput throughputMap = getExistingThroughputOfAllQPsFromDB(tools);
            // A failed open yields null, so nothing is written and the stored metrics stay as they
            // were until a later call.
            if (throughputMap == null) {
                return;
            }
            throughputMap.updateThroughput(recordsProcessed);

            // Write the updated throughput to the DB
            saveThroughtputToDB(throughputMap, tools);
        }
    }

    private void saveThroughtputToDB(QueueProcessorThroughput throughputMap, PublicAPI tools) {
        // The page to save is built fresh from the merged throughput, not from the opened page;
        // pyPurpose and pxObjClass are set after toPage so those two values are the ones saved.
        ClipboardPage newThroughputOfQPs = tools.createPage("Log-QueueProcessor-Metrics", "");
        newThroughputOfQPs = throughputMap.toPage(newThroughputOfQPs);
        newThroughputOfQPs.putString("pyPurpose", DEFAULT);
        newThroughputOfQPs.putString("pxObjClass", "Log-QueueProcessor-Metrics");

        if (oLog.isDebugEnabled()) {
            oLog.debug("Saving throughput of queue processors");
        }

        printPageDetails(newThroughputOfQPs);

        // A save failure is only logged at debug level, so updateThroughput still returns normally
        // and the caller is not told the write was lost.
        try {
            tools.getDatabase().save(newThroughputOfQPs, false, false);
        } catch (PRRuntimeException dbEx) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Failed to save throughput of queue processors to database", dbEx);
            }
        }
    }

    private QueueProcessorThroughput getExistingThroughputOfAllQPsFromDB(PublicAPI aTools) {

        if (oLog.isDebugEnabled()) {
            oLog.debug("Opening throughput instance of queue processors");
        }

        String instanceHandle = LOG_QUEUEPROCESSOR_METRICS_DEFAULT;
        // Stays null when no instance is stored, and QueueProcessorThroughput is then built from null.
        // A failed open returns null instead of a throughput.
        // printPageDetails skips a null page.
        ClipboardPage qpMetricsPage = null;

        try {
            qpMetricsPage = aTools.getDatabase().open(instanceHandle, false);
        } catch (DatabaseException dbEx) {
            if (oLog.isDebugEnabled()) {
                oLog.debug(dbEx, "Failed to open instance : %s", instanceHandle);
            }
            return null;
        }

        printPageDetails(qpMetricsPage);

        return new QueueProcessorThroughput(qpMetricsPage);
    }

    /**
     * Gets the records processed till now by each queue processor that has a data flow.
     * @param tools
     * @param status set to "Failure" when the query fails, may be null
     * @return a map with records processed till now
     */
    @Override
    public HashMap<String, Integer> getRecordsProcessedByAllQPsTillNow(PublicAPI tools, ClipboardProperty status) {
        HashMap<String, Integer> recordsProcessed = new HashMap<>();

        // When the query fails this is null, the map below stays empty and status, if given, has
        // already been set to "Failure".
        ClipboardPage partitionInfoList = getPartitionInformationFromDB(tools, status);
        if (partitionInfoList != null) {
            Iterator<ClipboardProperty> iter = partitionInfoList.getProperty("pxResults").iterator();
            ClipboardPage pageValue;
            while (iter.hasNext()) {
                pageValue = iter.next().getPageValue();
                String qpName = pageValue.getString(PX_WORK_ID);

                // Rows whose work ID has no registered config are dropped. For example, rows A=10
                // and B=5 with only A registered give {A=10}.
                if (checkIfDFCreatedForQueue(qpName)) {
                    int records = pageValue.getInteger(PX_RECORDS_PROCESSED);
                    recordsProcessed.put(qpName, records);
                }
            }
        }

        return recordsProcessed;
    }
    
    private boolean checkIfDFCreatedForQueue(String qpName) {
        return qpRegistrar.getQueueProcessorConfig(qpName) != null;
    }

    /**
     * Get the partition information which is stored in the data flow run partition table.
     * 
     * @return partitionInfoList
     */

    private ClipboardPage getPartitionInformationFromDB(PublicAPI tools, ClipboardProperty status) {
        Database db = tools.getDatabase();
        ClipboardPage partitionInfoList = tools.createPage("Code-Pega-List", "");

        partitionInfoList.getProperty("pyMaxRecords").setValue(0);

        try {
            db.executeRDB(FETCH_ALLRECORDS_IN_PARTITION_TABLE, partitionInfoList);
        } catch (DatabaseException e) {
            if (status != null) {
                status.setValue("Failure");
            }

            // Logged at error level whatever the status argument is; returning null makes the
            // caller produce an empty map.
            oLog.error("Failed to retrieve partition information from database.", e);
            return null;
        }

        return partitionInfoList;
    }

    // Queried from the db
    public int getRecordsProcessedByQP(PublicAPI tools, String queueProcessorName) {
        Database db = tools.getDatabase();
        ClipboardPage partitionInfoList = tools.createPage("Code-Pega-List", "qpDetailsPage");

        partitionInfoList.getProperty("pyMaxRecords").setValue(0);
        // Fills the value that FETCH_QPRECORD_IN_PARTITION_TABLE binds as its where-clause
        // parameter.
        partitionInfoList.putString(".pyPreparedValues(1)", queueProcessorName);

        try {
            db.executeRDB(FETCH_QPRECORD_IN_PARTITION_TABLE, partitionInfoList);

            Iterator<ClipboardProperty> iter = partitionInfoList.getProperty("pxResults").iterator();
            ClipboardPage pageValue;
            // sum(pxrecordsprocessed)

            if (!iter.hasNext()) {
                // -1 is returned both when the query gives no row and, further down, when it
                // throws, so callers see the same value in both cases.
                return -1;
            }

            pageValue = iter.next().getPageValue();
            return pageValue.getInteger(PX_RECORDS_PROCESSED);
        } catch (DatabaseException e) {

            oLog.error("Failed to retrieve partition information from database.", e);
        }
        return -1;
    }

    QueueProcessorThroughput getThroughput(PublicAPI tools) {
        QueueProcessorThroughput throughput = getExistingThroughputOfAllQPsFromDB(tools);
        // Never returns null; when the open fails, a throughput built from a null page is returned
        // in place of the stored one.
        return throughput != null ? throughput : new QueueProcessorThroughput((ClipboardPage) null);
    }

    void printPageDetails(ClipboardPage page) {

        // The null check lets a missing or unopened metrics page pass through without logging, and
        // the whole dump runs only when debug is enabled.
        if (oLog.isDebugEnabled() && page != null) {
            Iterator<ClipboardProperty> qpMetricsIter = page.getProperty("pzQPMetrics").iterator();

            while (qpMetricsIter.hasNext()) {
                ClipboardProperty metric = qpMetricsIter.next();
                ClipboardPage metricPage = metric.getPageValue();

                oLog.debug("create date time " + metricPage.getDate("pxCreateDateTime"));
                oLog.debug("max throughput attained " + metricPage.getInteger("pzThroughput"));

                oLog.debug("snapshots begin **********");
                ClipboardProperty snapshots = metricPage.getIfPresent("pzSnapshots");

                // The pzSnapshots object value is cast to a list of snapshots; if the property is
                // absent, an empty list is used, so only the begin and end markers are logged.
                printSnapshots(snapshots != null ? (List<QueueProcessorThroughput.SnapshotOfQueueProcessor>) snapshots.getObjectValue() : new ArrayList<QueueProcessorThroughput.SnapshotOfQueueProcessor>());

                oLog.debug("snapshots end **********");
            }
        }
    }

    private void printSnapshots(List<QueueProcessorThroughput.SnapshotOfQueueProcessor> previousSnapshots) {
        int i = 1;
        for (QueueProcessorThroughput.SnapshotOfQueueProcessor snapshot : previousSnapshots) {
            oLog.debug("index " + i);
            // The snapshot time is read as epoch milliseconds by Date.
            oLog.debug("update time " + new Date(snapshot.getSnapshotTime()));
            oLog.debug("records processed "+snapshot.getRecordsProcessed());
            i++;
        }
        
    }
}
