// Stand-in for the engine's consumer of a queue processor's stream data set: a daemon that takes
// the next message of its queue (in the order they were queued), runs the message's activity on
// the message page through the thread's activity registry and removes the message, in one
// transaction; a run that fails leaves the message as a broken item
// (System-Message-QueueProcessor-BrokenItem) with the error and one more attempt. A paused queue
// processor's consumer takes nothing until it is started again.
package com.lanritec.stubs.engine;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class QueueConsumer {
    private static final LogHelper oLog = new LogHelper(QueueConsumer.class);
    private static final String BROKEN_ITEM_CLASS = "System-Message-QueueProcessor-BrokenItem";

    private final EngineThread thread;
    private final JdbcDataProvider data;
    private final String queueName;
    private final long pollMillis;
    private volatile Thread daemon;

    public QueueConsumer(EngineThread aThread, JdbcDataProvider aData, String aQueueName, long aPollMillis) {
        thread = aThread;
        data = aData;
        queueName = aQueueName;
        pollMillis = aPollMillis;
    }

    public synchronized void start() {
        daemon = new Thread(() -> {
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

    /** The handle of the queue's first committed message, or null when the queue is empty. */
    private String nextHandle() {
        try (Connection connection = data.connect(); PreparedStatement statement = connection.prepareStatement(
                "SELECT pzinskey FROM " + data.tableOf("System-Message-QueueProcessor") + " WHERE pyqueuename = ? ORDER BY pxinsertorder LIMIT 1")) {
            statement.setString(1, queueName);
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

    private static void rollback(Database aDatabase) {
        try {
            aDatabase.rollback();
        } catch (DatabaseException e) {
            oLog.error(e, "Rollback failed");
        }
    }
}
