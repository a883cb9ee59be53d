/*
 * Defines a health check that runs a PegaHTMLStreamRunnable in a requestor context and maps its
 * outcome to a response. Any non-null task result is a SUCCESS and a null result is a FAILURE. The
 * response carries only the status and the fixed name, with null message and corrective action.
 */
package com.lanritec.platform.pegamanagement.healthmonitor.internal;

import com.google.inject.Inject;
import com.lanritec.pegarules.management.healthmonitor.HealthCheckResponse;
import com.lanritec.pegarules.management.healthmonitor.HealthCheckWithRequestorContext;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.session.external.mgmt.EngineRunnable;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;

public class PegaHTMLStreamHealthCheck extends HealthCheckWithRequestorContext{

  private static final String VERSION = ModuleVersion.register("$Id: HealthMonitorStreamCheck.java$");
  @Inject
  public PegaHTMLStreamHealthCheck(HealthMonitorService aMonitorService)
  {
    super(aMonitorService);
  }

  protected EngineRunnable getHealthTask() {
    // A new runnable is built on every call and given the monitor service from the superclass.
    return new PegaHTMLStreamRunnable(getMonitorService());
  }

  protected HealthCheckResponse prepareResponseResultOfTask(Object aResult) {

    HealthCheckResponse.Status operationStatus = HealthCheckResponse.Status.FAILURE;
    if(null != aResult){
      operationStatus = HealthCheckResponse.Status.SUCCESS;
    }
    // The last two arguments are passed as null.
    return new HealthCheckResponse(operationStatus, getName(), null, null);
  }

  public String getName(){
    return "HTML-Stream-Check";
  }
}
