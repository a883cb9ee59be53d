/*
 * Writes ID generation log entries as Log-BatchIDGeneration instances on a background worker
 * instead of the caller's thread. log queues each payload on one daemon thread with a queue of
 * 1000 slots. When the queue is full, the rejection handler only logs an error and the entry is
 * dropped. Each task borrows a BATCH requestor, marks it authenticated, gets a STANDARD thread,
 * copies the payload onto a new page, then locks, saves and commits it before returning the thread
 * and requestor.
 */
package com.lanritec.platform.datastore.id.internal;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Singleton;
import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.session.external.authorization.RequestDescriptor;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to append ID Generation Drift to Log-BatchIDGeneration instances available on the system.
 */

@Singleton
public class IDGenerationAsyncLogger implements IDGenerationLogger {
    private static final String VERSION = ModuleVersion.register("$Id: IDGenerationPegaLog.java  jdoe $");

    static final LogHelper oLog = new LogHelper(IDGenerationAsyncLogger.class);
    
    private static final int DEFAULT_THREAD_POOL_SIZE = 1;
    private static final int DEFAULT_QUEUE_CAPACITY = 1000;
    private static final long KEEP_ALIVE_TIME = 120L;
    
    /**
     * Because log uses submit, the runnable printed here is the executor's task wrapper and not
     * the payload itself.
     */
    private RejectedExecutionHandler rejectedHandler = (aRunnable, aExecutor) -> oLog.error(
    		"Queue capacity is full. The message is rejected : %s ", aRunnable);
    
    /**
     * The daemon threads do not hold the JVM open, so entries still in the queue at shutdown may
     * never be written.
     */
    private ExecutorService executor =
       new ThreadPoolExecutor(
           DEFAULT_THREAD_POOL_SIZE,
           DEFAULT_THREAD_POOL_SIZE,
           KEEP_ALIVE_TIME, TimeUnit.SECONDS,
           new LinkedBlockingQueue<Runnable>(DEFAULT_QUEUE_CAPACITY),
           new ThreadFactoryBuilder()
           .setNameFormat("id-generation-async-executor-%d")
           .setDaemon(true)
           .build(),
           rejectedHandler);

   @Override
   public void log(IdGenerationLogDTO idGenerationLogPayload) {
	   // The Future from submit is discarded, so this catch is the only place a runtime failure of
	   // the task is reported.
	   executor.submit(() -> {
		   try {
			   LogTask(idGenerationLogPayload);
		   } catch (RuntimeException Ex) {
			   oLog.error("Exception while saving ID Generation log information Log-BatchIDGeneration", Ex);
		   }
       });
   }

   void LogTask(IdGenerationLogDTO idGenerationLogPayload) {
       // The requestor and thread are obtained before the try, so the finally block returns them
       // only once both calls have succeeded.
       IPRRequestor requestor = (IPRRequestor)PREngineProvider.getSession().borrowRequestor(RequestDescriptor.toRequestDescriptor("BATCH"));
       requestor.getAuthentication().setUserAuthenticated(true);

       IPRThread prThread = (IPRThread) requestor.getOrCreateThread("STANDARD", false, true);
       try {
  			ClipboardPage batchIdGenerationPage = prThread.createPage("Log-BatchIDGeneration", "");

  			// Each payload value is copied onto its matching property before the page is locked
  			// and saved.
  			batchIdGenerationPage.getProperty("pxBatchValue").setValue(idGenerationLogPayload.getBatchValue());
  			batchIdGenerationPage.getProperty("pxPrefix").setValue(idGenerationLogPayload.getPrefix());
  			batchIdGenerationPage.getProperty("pxLastReservedId").setValue(idGenerationLogPayload.getLastReservedId());
  			batchIdGenerationPage.getProperty("pxNodeId").setValue(idGenerationLogPayload.getNodeId());
  			batchIdGenerationPage.getProperty("pxServiceField").setValue(idGenerationLogPayload.getServiceField());
  			batchIdGenerationPage.getProperty("pxUniqueIdInsKey").setValue(idGenerationLogPayload.getUniqueIdInskey());
  			batchIdGenerationPage.getProperty("pyMessage").setValue(idGenerationLogPayload.getMessage());
  			batchIdGenerationPage.getProperty("pxCreateDateTime").setValue(idGenerationLogPayload.getTimeStamp());

  			// The page is locked, saved and then committed in that order.
  			prThread.getDatabase().getLockManager().lock(batchIdGenerationPage, true);
  			prThread.getDatabase().save(batchIdGenerationPage, false, false);
  			prThread.getDatabase().commit();
       } catch (DatabaseException Ex) {
           oLog.error("Exception while saving ID Generation log information Log-BatchIDGeneration", Ex);
       } finally {
           PREngineProvider.getSession().returnThread(prThread);
           PREngineProvider.getSession().returnRequestor(requestor);
       }
   }
}
