package com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent;

import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;

/**
 * Destroys the locked requestor it is run on.
 */
class AssociateRequestorCleanupTask implements PRSessionProviderForModules.RequestorTask
{
  @Override
  public String run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object aInputs, Object aInfo)
  {
    aRequestor.destroy();
    return "";
  }
}
