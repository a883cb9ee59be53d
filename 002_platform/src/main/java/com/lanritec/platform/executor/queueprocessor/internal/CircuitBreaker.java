package com.lanritec.platform.executor.queueprocessor.internal;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.PollForUpdate;
import com.lanritec.pegarules.pub.TimeCounter;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Runs a BatchTask on a small daemon pool and gives up once the wait runs out.
 */
public class CircuitBreaker {

  private static final String VERSION = ModuleVersion.register("$Id:  $");
  private static final String THREAD_NAME_FORMAT = "qplag-calculation-delegator-pool-%d";
  protected static final LogHelper oLog = new LogHelper(CircuitBreaker.class);
  private ThreadPoolExecutor mThreadPool;
  private long pollInterval = 100l;

  @Inject
  CircuitBreaker(Configuration envConfiguration) {
    // Pool size comes from the environment setting, default 5.
    int poolSize = envConfiguration.get(EnvironmentSettings.env("qplagcalculation/threadpool/size", 5,
        EnvironmentSettings.describe(""))).intValue();
    // Core size equals the pool size, idle core threads time out, and the queue holds 10. A
    // rejected task is only logged, not thrown. Such a
    // task never runs and stays in its initial state, so tryAndExecute waits the full time and
    // returns false.
    mThreadPool = new ThreadPoolExecutor(poolSize, poolSize, 120L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(10),
        new ThreadFactoryBuilder().setNameFormat(THREAD_NAME_FORMAT).setDaemon(true).build(),
        (aRunnable, aExecutor) -> oLog.error("Lag calculation queue is full. The message is rejected : %s ",
            new Object[]{aRunnable}));
    mThreadPool.allowCoreThreadTimeOut(true);

  }

  /**
   * Submits the task to the thread pool and polls its state until it fails, finishes or the wait
   * runs out. If the wait runs out, the task is cancelled.
   *
   * @return true only if the task finished successfully within the wait
   */
  public boolean tryAndExecute(BatchTask task, long wait) {

    if (oLog.isDebugEnabled()) {
      oLog.debug("submitting task with initial state as %s to executor....",
          new Object[]{task.getState() == null ? "NA" : task.getState().toString()});
    }
    Future<?> ftr = mThreadPool.submit(task);
    BatchTask.STATE state;
    // The supplier returns null while the task is still running. A null result therefore means the
    // wait ran out before FINISHED or FAILED.
    state = (BatchTask.STATE) new PollForUpdate(() -> {

      if (task.getState() == BatchTask.STATE.FAILED || task.getState() == BatchTask.STATE.FINISHED) {
        return task.getState();
      }
      return null;
    }, (Predicate) new TimeCounter(wait), pollInterval).execute();
    if (oLog.isDebugEnabled()) {
      oLog.debug("state of task is = %s", new Object[]{state == null ? "NA" : state.toString()});
    }
    if (state != null) {
      return state == BatchTask.STATE.FINISHED;
    } else {
      // cancel(true) may interrupt a running task; it does not change the task's state.
      ftr.cancel(true);
      return false;
    }
  }
}
