// Stand-in for the engine's consumer of a queue processor's stream data set: a daemon that takes
// the next message of its queue (in the order they were queued), else the processor's next
// scheduled item (System-Message-QueueProcessor-DelayedItem) whose time has come, asks the tracer
// whether a trace request waits for an item of the queue, runs the item's activity on the item page
// through the thread's activity registry, removes the item and counts it in its processor's data
// flow run partition (Data-Decision-DDF-Run-Partition, pxWorkID the processor, pxPartitionID the
// node), in one transaction; a run that fails leaves the item as a broken item
// (System-Message-QueueProcessor-BrokenItem) with the error and one more attempt. A paused queue
// processor's consumer takes nothing until it is started again. Its thread is the current thread
// (ThreadContainer) of its daemon.
package com.lanritec.stubs.engine;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.PRDateFormat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class QueueConsumer {
    private static final LogHelper oLog = new LogHelper(QueueConsumer.class);
    private static final String BROKEN_ITEM_CLASS = "System-Message-QueueProcessor-BrokenItem";
    private static final String PARTITION_CLASS = "Data-Decision-DDF-Run-Partition";

    /** The queue processor tracer: the requestor whose trace request the item of the key claims, else null. */
    public interface Tracer {
        String getSourceRequestorIDToTraceIfApplicable(String aKey, String aNodeID, String aRequestorID);
    }

    private final EngineThread thread;
    private final JdbcDataProvider data;
    private final String queueName;
    private final long pollMillis;
    private final Tracer tracer;
    private volatile Thread daemon;

    public QueueConsumer(EngineThread aThread, JdbcDataProvider aData, String aQueueName, long aPollMillis) {
        this(aThread, aData, aQueueName, aPollMillis, (aKey, aNodeID, aRequestorID) -> null);
    }

    public QueueConsumer(EngineThread aThread, JdbcDataProvider aData, String aQueueName, long aPollMillis, Tracer aTracer) {
        thread = aThread;
        data = aData;
        queueName = aQueueName;
        pollMillis = aPollMillis;
        tracer = aTracer;
    }

    public synchronized void start() {
        daemon = new Thread(() -> {
            ThreadContainer.setCurrent(thread);
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    if (!consumeNext()) {
                        Thread.sleep(pollMillis);
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    oLog.error(e, "Queue consumer of %s failed", queueName);
                }
            }
        }, "queue-consumer-" + queueName);
        daemon.setDaemon(true);
        daemon.start();
    }

    public synchronized void stop() {
        if (daemon != null) {
            daemon.interrupt();
            daemon = null;
        }
    }

    /**
     * The handle of the queue's first committed message, else of the processor's first scheduled item whose
     * time has come, or null when there is none.
     */
    private String nextHandle() {
        String handle = firstHandle("SELECT pzinskey FROM " + data.tableOf("System-Message-QueueProcessor")
                + " WHERE pyqueuename = ? ORDER BY pxinsertorder LIMIT 1", List.of(queueName));
        return handle != null ? handle : firstHandle("SELECT pzinskey FROM " + data.tableOf("System-Message-QueueProcessor-DelayedItem")
                + " WHERE pyqueueprocessorname = ? AND pztimeforprocessing <= ? ORDER BY pztimeforprocessing LIMIT 1",
                List.of(queueName, PRDateFormat.formatInternalDateTime(new Date())));
    }

    private String firstHandle(String aSql, List<Object> aValues) {
        try (Connection connection = data.connect(); PreparedStatement statement = connection.prepareStatement(aSql)) {
            JdbcDataProvider.bind(statement, aValues);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new PRRuntimeException(e);
        }
    }

    private static final java.util.Set<String> PAUSED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Pauses (true) or starts again the queue processor: a paused queue's messages wait in it. */
    public static void setPaused(String aQueueName, boolean aPaused) {
        if (aPaused) {
            PAUSED.add(aQueueName);
        } else {
            PAUSED.remove(aQueueName);
        }
    }

    public static boolean isPaused(String aQueueName) {
        return PAUSED.contains(aQueueName);
    }

    /** Takes and processes the queue's next message; false when there was none (or the queue is paused). */
    public boolean consumeNext() {
        if (isPaused(queueName)) {
            return false;
        }
        String handle = nextHandle();
        if (handle == null) {
            return false;
        }
        String traceSource = tracer.getSourceRequestorIDToTraceIfApplicable(queueName, thread.getRequestor().getNode().getNodeUniqueID(),
                thread.getRequestor().getRequestorId());
        if (traceSource != null) {
            oLog.infoForced("Item %s of %s is traced for requestor %s", handle, queueName, traceSource);
        }
        Database database = thread.getDatabase();
        synchronized (database) {
            ClipboardPage message;
            String failure;
            try {
                message = database.open(handle, false);
                if (message == null) {
                    return true;
                }
                thread.getActivities().run(message.getString("pyActivityName"), thread, message, null);
                database.delete(handle, false, false, true, null);
                countProcessed(database);
                database.commit();
                return true;
            } catch (RuntimeException | DatabaseException e) {
                oLog.error(e, "Processing message %s of %s failed", handle, queueName);
                failure = String.valueOf(e.getMessage());
                rollback(database);
            }
            try {
                message = database.open(handle, false);
                ClipboardPage broken = thread.createPage(BROKEN_ITEM_CLASS, "");
                broken.putAll(message, (byte) 0);
                broken.putString("pxObjClass", BROKEN_ITEM_CLASS);
                broken.putString("pzInsKey", "");
                broken.putString("pyQueueProcessorName", queueName);
                broken.putString("pzAttempts", Integer.toString(message.getInteger("pzAttempts") + 1));
                broken.putString("pzProcessingErrorDetails", failure);
                database.save(broken, false, false);
                database.delete(handle, false, false, true, null);
                database.commit();
            } catch (RuntimeException | DatabaseException e) {
                rollback(database);
                throw new PRRuntimeException("Recording the broken item of " + handle + " failed", e);
            }
            return true;
        }
    }

    /** One more record processed in this node's partition of the processor's data flow run. */
    private void countProcessed(Database aDatabase) throws DatabaseException {
        ClipboardPage partition = thread.createPage(PARTITION_CLASS, "");
        partition.putString("pxWorkID", queueName);
        partition.putString("pxPartitionID", thread.getRequestor().getNode().getNodeUniqueID());
        ClipboardPage stored = aDatabase.open(partition, false);
        if (stored != null) {
            partition = stored;
        }
        partition.putString("pxRecordsProcessed", Integer.toString(partition.getInteger("pxRecordsProcessed") + 1));
        aDatabase.save(partition, false, false);
    }

    private static void rollback(Database aDatabase) {
        try {
            aDatabase.rollback();
        } catch (DatabaseException e) {
            oLog.error(e, "Rollback failed");
        }
    }
}
