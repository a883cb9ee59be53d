/*
 * Runnable whose lifecycle is recorded in a volatile STATE and whose subclass execute runs inside
 * a borrowed batch requestor. A new task is INIT and queued() marks it QUEUED. run sets RUNNING,
 * executes, and in finally sets FAILED if anything was thrown and FINISHED otherwise. The
 * Throwable is kept only to choose the state and is not rethrown. isFinished is true for either
 * end state.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.pegarules.exec.external.util.TenantIdentifier;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.context.PRRequestor;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.authorization.RequestDescriptor;
import com.lanritec.platform.executor.internal.util.SafeApiSupplier;

public abstract class BatchTask implements Runnable {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(BatchTask.class);
  public enum STATE {
    INIT, QUEUED, RUNNING, FAILED, FINISHED
  }

  PRSessionProviderForModules sessionProvider;
  /**
   * Volatile so another thread that polls getState while the task runs sees each update.
   */
  private volatile STATE state;
  /**
   * Job Execution , default state is initialized as INIT
   */
  public BatchTask(PRSessionProviderForModules sessionProvider) {
    this.sessionProvider = sessionProvider;
    state = STATE.INIT;
  }


  public STATE getState() {
    return this.state;
  }

  /**
   * Mark the state of task to QUEUED.
   */
  public void queued() {
    this.state = STATE.QUEUED;
  }

  /**
   * Runs this operation.
   */
  @Override
  public void run() {

    before();
    Throwable exception = null;
    try {
      executeInBorrowedRequestor();
    } catch (Throwable t) {
      exception = t;
    } finally {
      after(exception);
    }
  }

  /**
   * update the state of task based on if an exception is encountered or not.
   * @param exception exception being thrown
   */
  void after(Throwable exception) {
    if (exception != null) {
      this.state = STATE.FAILED;
    } else {
      this.state = STATE.FINISHED;
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug("state of task is finally set to = %s",
          new Object[]{state == null ? "NA" : state.toString()});
    }
  }

  public boolean isFinished() {
    return this.state == STATE.FINISHED || this.state == STATE.FAILED;
  }


  public void before() {
    this.state = STATE.RUNNING;
  }

  /**
   * Start operation in context.
   */
  public void executeInBorrowedRequestor() {
    // Borrows a BATCH requestor under the default shared tenant. The SafeApi is closed by
    // try-with-resources once execute returns or throws, and the empty string returned is
    // discarded.
    sessionProvider.doWithRequestorLocked(
        new RequestDescriptor(PRRequestor.RequestorType.BATCH), 0, -1L, null, null, null, null,
        (aRequestor, aBase1, aBase2, aInputs, aInfo) -> {
          try (SafeApiSupplier.SafeApi safeApi =
              new SafeApiSupplier(aRequestor::getThread, sessionProvider).get()) {
            execute(safeApi.getTools());
          }
          return "";
        }, false, false, TenantIdentifier.oDefaultShared);
  }

  public abstract void execute(PublicAPI tools);

}
