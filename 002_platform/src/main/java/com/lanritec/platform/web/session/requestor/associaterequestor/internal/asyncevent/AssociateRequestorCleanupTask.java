/*
 * Runs as an engine task on a requestor and destroys it, ignoring the other inputs and returning
 * an empty string.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent;

import com.lanritec.pegarules.session.external.mgmt.EngineRunnable;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Destroys the locked requestor it is run on.
 */
class AssociateRequestorCleanupTask implements EngineRunnable
{
  @Override
  public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    aRequestor.destroy();
    return "";
  }
}
