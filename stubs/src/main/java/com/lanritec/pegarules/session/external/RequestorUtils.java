// Stand-in for the engine's requestor utilities: the queue of batch activities. Each queued activity
// runs on a batch requestor (a daemon thread with an async requestor thread, its own transaction; an
// idle one takes the next activity, else a new one starts): the activity of the name from the
// thread's activity registry, on a new page of the class, with a copy of the parameters as they were
// when queued; its work is committed, and a run that fails is rolled back and logged.
package com.lanritec.pegarules.session.external;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.stubs.engine.EngineThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class RequestorUtils {
    private static final LogHelper oLog = new LogHelper(RequestorUtils.class);

    private final Supplier<PRThread> threads;
    private final AtomicInteger requestors = new AtomicInteger();
    /** The batch requestors: a new one when all are busy; an idle one is kept and takes the next activity. */
    private final ExecutorService batchRequestors = new ThreadPoolExecutor(0, Integer.MAX_VALUE, Long.MAX_VALUE, TimeUnit.DAYS,
            new SynchronousQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "batch-requestor-" + requestors.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
    /** Each batch requestor's engine thread (with its transaction). */
    private final ThreadLocal<PRThread> requestorThread;

    /** @param aThreads a new async requestor thread for each batch requestor */
    public RequestorUtils(Supplier<PRThread> aThreads) {
        threads = aThreads;
        requestorThread = ThreadLocal.withInitial(threads);
    }

    /** Queues the activity of the class to run on a batch requestor. */
    public void queueBatchActivity(String aClassName, String aActivityName, ParameterPage aParameters) {
        ParameterPage parameters = aParameters == null ? new ParameterPage() : aParameters.copy();
        batchRequestors.execute(() -> {
            PRThread thread = requestorThread.get();
            try {
                ClipboardPage primary = thread.createPage(aClassName, "");
                ((EngineThread) thread).getActivities().run(aActivityName, thread, primary, parameters);
                thread.getDatabase().commit();
            } catch (RuntimeException e) {
                oLog.error(e, "Batch activity %s of %s failed", aActivityName, aClassName);
                try {
                    thread.getDatabase().rollback();
                } catch (DatabaseException ex) {
                    oLog.error(ex, "Rollback failed");
                }
            }
        });
    }
}
