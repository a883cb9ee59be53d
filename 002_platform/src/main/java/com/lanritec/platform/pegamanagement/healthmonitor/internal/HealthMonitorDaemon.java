/*
 * Runs registered health checks on a repeating schedule until shutdown is requested or the node
 * stops running. initialize() reads the sleep interval from HealthMonitorConfig and then starts
 * work in one of two ways. On the web tier it starts a dedicated thread that loops in run(),
 * sleeping between rounds. Otherwise it queues an asynchronous resource call; each round then
 * queues the next one and returns. shutdown() flips the shared volatile flags that both paths
 * check, stops the HealthCheckExecutor and interrupts any sleeping thread.
 */
package com.lanritec.platform.pegamanagement.healthmonitor.internal;

import com.google.inject.Inject;
import com.lanritec.pegarules.internal.etier.AsyncResource;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.context.PegaNode;
import com.lanritec.pegarules.pub.PRException;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.resadap.RAClientContainer;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.mgmt.IPRNode;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Daemon task in background to initialize monitors and call {@link HealthCheckExecutor} to submit monitors for
 * execution at regular time interval.
 */
public class HealthMonitorDaemon implements Runnable
{
  private static final String VERSION = ModuleVersion.register("$Id: HealthMonitorDaemon.java$");
  private static final LogHelper oLog = new LogHelper(HealthMonitorDaemon.class);

  /**
   * Volatile because shutdown() and initialize() write these from one thread while run() reads
   * them on the daemon thread.
   */
  protected volatile boolean mInitialized = false;
  protected volatile boolean mShutdown =false;
  /**
   * Interval in seconds between rounds; the 15 default is replaced by the configured value in
   * initialize().
   */
  protected long mSleepTime = 15;
  /**
   * Assigned only on the web tier; on the e-tier it stays null, so shutdown() has no thread to
   * interrupt.
   */
  protected Thread mThread = null ;
  private HealthCheckExecutor mHealthTaskExecutor ;
  private PRSessionProviderForModules mSessionProvider;
  private HealthMonitorConfig mConfig;

  /**
   * Serves both as the web-tier thread name and as the ClientID of each queued e-tier call.
   */
  private static final String HEALTH_MONITOR_DAEMON_CLIENT_ID = "PegaRULES-HealthMonitorDaemonTask";

  @Inject
  public HealthMonitorDaemon(PRSessionProviderForModules aSessionProvider,
      HealthCheckExecutor aMonitorExecutor, HealthMonitorConfig aConfig)
  {
    this.mHealthTaskExecutor = aMonitorExecutor;
    this.mSessionProvider = aSessionProvider;
    this.mConfig = aConfig;
  }

  public void initialize()
  {
    if (mInitialized)
    {
      oLog.debug("Health monitor daemon is already initialized..skipping re-initialization");
      return;
    }

    // Must be set before the thread starts, because run() returns at once when mInitialized is
    // false.
    mInitialized = true;
    // shutdown() leaves mShutdown true and mInitialized false, so clearing it here lets a later
    // initialize() start a working loop again.
    mShutdown = false;
    initializeSleepTime();
    initializeThread();
  }

  private void initializeSleepTime()
  {
    this.mSleepTime = mConfig.getHealthDaemonSleepTime();
    oLog.debug("Sleep time for Healtmonitr daemon is: " + mSleepTime + " seconds");
  }

  private void initializeThread()
  {
    if (mSessionProvider.isWebTier())
    {
      startThreadInWebTier();
    }
    else
    {
      startThreadInETier();
    }
  }

  private void startThreadInETier()
  {

    Map params = new HashMap();
    params.put("ClientID", HEALTH_MONITOR_DAEMON_CLIENT_ID);
    // The delay passed is the same sleep interval in seconds that the web-tier loop uses.
    params.put("ExecutionDelay", new Long(this.mSleepTime));
    try
    {
     // A checked PRException is rethrown unchecked; the finally block cleans up the RAClient
     // container whether the call succeeds or fails.
     mSessionProvider.getBatchUtils().callRAClient(AsyncResource.HEALTH_MONITOR_DAEMON, "Execute", params);
    }
    catch (PRException ex)
    {
      throw new PRRuntimeException(ex);
    }
    finally
    {
      cleanupRAClientContainer();
    }

    oLog.infoForced("Health monitor daemon is initialized in e-tier.");
  }

  protected void startThreadInWebTier()
  {
    mThread = new Thread(this);
    // A daemon thread does not keep the JVM alive at exit.
    mThread.setDaemon(true);
    // Priority 3 is below Thread.NORM_PRIORITY (5), so health rounds yield to normal work.
    mThread.setPriority(3);
    mThread.setName(HEALTH_MONITOR_DAEMON_CLIENT_ID);
    mThread.start() ;
    oLog.infoForced("Health monitor daemon is initialized in web-tier.");
  }

  @Override
  public void run()
  {
    if (!mInitialized)
    {
      oLog.error("Health monitor daemon is not initialized, but it is requested to run");
      return;
    }
    // This check also stops a queued e-tier invocation that arrives after shutdown() has run.
    if (mShutdown)
    {
      oLog.error("Skipping running of Health monitor daemon as it is not initialized or already marked as shutdown") ;
      return;
    }

    boolean exitDueToEtier = false;
    while ((!mShutdown) && (!exitDueToEtier))
    {
      try
      {
        // Do not submit the task if node is shutting down / stopped
        if (isNodeShuttingdown())
        {
          oLog.debug("Health monitor daemon is not submitting the health tasks and stopping as the node is not in running state");
          // Clearing mInitialized lets a later initialize() restart the daemon once the node is
          // running again.
          setShutdownFlags();
          mHealthTaskExecutor.shutdown();
          return;
        }
        // Only the node types enabled on this node are passed, so the executor runs the checks
        // that apply here.
        mHealthTaskExecutor.executeTasks(this.mConfig.getNodeTypesEnabledOnCurrentNode());
      }
      catch (RuntimeException e)
      {
        // A RuntimeException from one round is logged but does not end the loop; the next round
        // runs after the usual interval.
        oLog.warnForced("Execution of health tasks failed. Description: %s ", new Object[]{e.getMessage()});
        oLog.debug("StackTrace: ", e);
      }

      oLog.info("HealthMonitorDaemon is sleeping for :" + mSleepTime +  " seconds.");

      // On the web tier the thread sleeps and loops. On the e-tier each invocation does one round,
      // queues the next and exits.
      if (mSessionProvider.isWebTier())
      {
        sleepWithGracefulInterrupt();
      }
      else
      {
        requeueETierInvocation();
        exitDueToEtier = true;
      }
    }
  }

  private void setShutdownFlags()
  {
    mInitialized = false;
    mShutdown = true;
  }

  protected void sleepWithGracefulInterrupt()
  {
    try
    {
      // The interval is in seconds; for example 15 gives Thread.sleep(15000).
      Thread.sleep(mSleepTime * 1000L);
    }
    catch (InterruptedException iEx)
    {
      // An interrupt, as sent by shutdown(), ends the loop on its next condition check instead of
      // waiting out the full interval.
      mShutdown = true;
    }
  }

  private void requeueETierInvocation()
  {
    // No further invocation is queued if shutdown was requested during this round.
    if (!mShutdown)
    {
      Map params = new HashMap();
      params.put("ClientID", HEALTH_MONITOR_DAEMON_CLIENT_ID);
      params.put("ExecutionDelay", new Long(this.mSleepTime));
      try
      {
        mSessionProvider.getBatchUtils().callRAClient(AsyncResource.HEALTH_MONITOR_DAEMON, "Execute", params);
      }
      catch (PRException ex)
      {
        throw new PRRuntimeException(ex);
      }
      finally
      {
        cleanupRAClientContainer();
      }
    }
  }

  public void shutdown()
  {
    // Returns early when the daemon was never started or was already stopped, so repeated calls do
    // nothing.
    if (!mInitialized)
    {
      oLog.warnForced("Request was made to shutdown Health monitor daemon, it is currently not initialized");
      return;
    }

    oLog.debug("Received request to shutdown Health monitor daemon....");
    setShutdownFlags();
    mHealthTaskExecutor.shutdown();
    if (mThread != null)
    {
      // Wakes a thread blocked in sleepWithGracefulInterrupt so it sees mShutdown straight away.
      mThread.interrupt();
    }
    oLog.infoForced("Shutting down Health monitor daemon....");
  }

  private void cleanupRAClientContainer()
  {
    try
    {
      // Runs from finally blocks, so failures are logged rather than thrown; a thrown error here
      // would replace the exception being propagated.
      RAClientContainer.cleanup();
    }
    catch (Exception ex)
    {
      oLog.error("Error cleaning up RAClient in HealthMonitorDaemon",ex);
    }

  }

  private boolean isNodeShuttingdown()
  {
    IPRNode node = mSessionProvider.getNodeSingleton();
    // A missing node singleton is treated the same as a node that is shutting down or stopped.
    return node == null ||
        PegaNode.RunState.shuttingDown.equals(node.getRunState()) ||
        PegaNode.RunState.stopped.equals(node.getRunState());
  }
}
