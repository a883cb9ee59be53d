package com.lanritec.platform.pegamanagement.healthmonitor.internal;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.session.external.mgmt.EngineRunnable;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;

import java.util.Map;

/**
 * Streams a small HTML document on the requestor's thread: a page is made, given the node's health
 * state and rendered. The result is null when the thread cannot make the page.
 */
class PegaHTMLStreamRunnable implements EngineRunnable {

  private final HealthMonitorService mMonitorService;

  PegaHTMLStreamRunnable(HealthMonitorService aMonitorService) {
    mMonitorService = aMonitorService;
  }

  @Override
  public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
    PRThread thread = ThreadContainer.get();
    ClipboardPage page = thread == null ? null : thread.createPage("Code-Pega-List", null);
    if (page == null) {
      return null;
    }
    page.putString("pyStatus", mMonitorService.getHealthStatus().getState().toString().toLowerCase());
    return "<html><body><span>" + page.getString("pyStatus") + "</span></body></html>";
  }
}
