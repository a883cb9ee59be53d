/*
 * Builds a QueueProcessorMessagesManagerImpl for a thread from the injected services and a new
 * DelayedQueueProcessorOperations. It then registers the manager's commit and rollback as
 * transaction hooks on the thread's database. On engine threads it also hands the thread a lookup
 * of the manager's dedicated queue processors. Each call makes a new manager and a new
 * DelayedQueueProcessorOperations. Every manager shares the same four injected services.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.mgmt.IPRThreadForModules;
import com.lanritec.pegarules.session.external.mgmt.QueueProcessorMessageManager;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataSetOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageFactory;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;
import com.lanritec.stubs.engine.EngineDatabase;
import com.lanritec.stubs.engine.EngineThread;

import javax.inject.Inject;

/**
 * Makes a thread's queue processor message manager and joins it to the thread's transactions: the
 * database's commit queues the manager's messages (in the committing transaction), its rollback
 * drops them.
 */
public class QueueProcessorMessageManagers {
  /**
   * The injected services are passed unchanged to every manager this class makes.
   */
  private final QueueProcessorDataSetOperations dataSetOperations;
  private final QueueProcessorRegistrar registrar;
  private final PRSessionProviderForModules sessionProvider;
  private final QueueProcessorMessageFactory messageFactory;

  @Inject
  public QueueProcessorMessageManagers(QueueProcessorDataSetOperations aDataSetOperations, QueueProcessorRegistrar aRegistrar,
      PRSessionProviderForModules aSessionProvider, QueueProcessorMessageFactory aMessageFactory) {
    dataSetOperations = aDataSetOperations;
    registrar = aRegistrar;
    sessionProvider = aSessionProvider;
    messageFactory = aMessageFactory;
  }

  public QueueProcessorMessagesManagerImpl forThread(PRThread aThread) {
    // The thread is cast to IPRThreadForModules, and below its database to EngineDatabase, so a
    // thread of another kind fails with ClassCastException.
    QueueProcessorMessagesManagerImpl manager = new QueueProcessorMessagesManagerImpl((IPRThreadForModules) aThread,
        dataSetOperations, new DelayedQueueProcessorOperations(), registrar, sessionProvider, messageFactory);
    // Threads that are not EngineThread skip only this step; they still get the transaction hooks.
    if (aThread instanceof EngineThread) {
      ((EngineThread) aThread).setDedicatedQueueProcessors(manager::getDedicatedQueueProcessor);
    }
    ((EngineDatabase) aThread.getDatabase()).addTransactionHooks(manager::commit, () -> {
      try {
        // rollback's checked DatabaseException is rethrown as the unchecked PRRuntimeException so
        // that this lambda can serve as the rollback hook.
        manager.rollback();
      } catch (DatabaseException e) {
        throw new PRRuntimeException(e);
      }
    });
    return manager;
  }
}
