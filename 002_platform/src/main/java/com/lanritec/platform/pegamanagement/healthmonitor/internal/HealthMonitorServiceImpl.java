/*
 * Implements the public health-monitor service by delegating to injected collaborators. Lifecycle
 * calls start or stop HealthMonitorDaemon, status queries go to HealthStatusAggregator, and check
 * registration goes to HealthCheckRegistry. Critical errors are published through
 * HealthNotifications, which the constructor subscribes a listener to.
 */
package com.lanritec.platform.pegamanagement.healthmonitor.internal;

import com.google.inject.Inject;
import com.lanritec.jsr166backport.java.util.Arrays;
import com.lanritec.pegarules.management.healthmonitor.HealthCheck;
import com.lanritec.pegarules.management.healthmonitor.PRHealthMonitorService;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthCheckRegistry;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthNotifications;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatus;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatusAggregator;
import com.lanritec.platform.pegamanagement.healthmonitor.notifications.internal.CriticalErrorNotification;
import com.lanritec.platform.pegamanagement.healthmonitor.notifications.internal.CriticalErrorNotificationListener;

import java.util.List;

public class HealthMonitorServiceImpl implements HealthMonitorService, PRHealthMonitorService
{
  private static final String VERSION = ModuleVersion.register("$Id: HealthMonitorServiceImpl.java$");

  private HealthMonitorDaemon mDaemonTask;
  private HealthStatusAggregator mStatusService;
  private HealthCheckRegistry mRegistry;
  private HealthNotifications mNotifications;

  /**
   * Volatile so a destroy() on one thread is seen by initialize() on another; it guards both calls
   * against repeats.
   */
  protected volatile boolean isInitialized;

  @Inject
  public HealthMonitorServiceImpl(HealthMonitorDaemon aDaemonTask, HealthStatusAggregator aStatusService,
      HealthCheckRegistry aRegistry, HealthNotifications aNotifications)
  {
    mDaemonTask = aDaemonTask;
    mStatusService = aStatusService;
    mRegistry = aRegistry;
    mNotifications = aNotifications;

    // Subscribing in the constructor means the listener is in place before any
    // processCriticalError call can publish.
    registerCriticalErrorListener();

  }

  @Override public void initialize() {
    if (!isInitialized)
    {
      // The daemon is started only on the first call; later calls do nothing until destroy()
      // clears the flag.
      mDaemonTask.initialize();
      isInitialized = true;
    }
  }

  private void registerCriticalErrorListener()
  {
    mNotifications.subscribe(CriticalErrorNotification.class,  new CriticalErrorNotificationListener());
  }


  @Override public void destroy() {
    if (isInitialized)
    {
      mDaemonTask.shutdown();
      isInitialized = false;
    }
  }

  @Override public HealthStatus getHealthStatus() {
    return  mStatusService.getHealthStatus();
  }

  public void registerHealthCheck(List<String> aNodeTypes, HealthCheck aMonitor)
  {
    mRegistry.register(aNodeTypes, aMonitor);
  }

  public void registerHealthCheck(HealthCheck aMonitor)
  {
    // Without explicit node types the check is registered under the single "AllNodeTypes" entry.
    mRegistry.register(Arrays.asList(new String[]{"AllNodeTypes"}), aMonitor);
  }

  public void deRegisterHealthCheck(List<String> aNodeTypes, HealthCheck aMonitor)
  {
    mRegistry.deRegister(aNodeTypes, aMonitor);

  }

  public void deRegisterHealthCheck(HealthCheck aMonitor)
  {
    // Removes the check without naming node types, unlike the list overload above.
    mRegistry.deRegister(aMonitor);
  }

  @Override
  public void processCriticalError(Throwable aErr)
  {
    // The error is wrapped and published; the CriticalErrorNotificationListener subscribed at
    // construction receives it.
    mNotifications.publish(new CriticalErrorNotification(aErr));
  }

  public HealthNotifications getHealthNotifications(){
    return mNotifications;
  }

  public void runDaemon()
  {
    // Runs the daemon loop on the caller's thread. On the web tier this blocks until shutdown;
    // otherwise it does one round and queues the next.
    mDaemonTask.run();
  }


}
