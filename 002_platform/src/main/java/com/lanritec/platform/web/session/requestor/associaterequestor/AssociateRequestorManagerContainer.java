/*
 * Keys managers of associated requestors by the id of their main requestor. The lookup takes the
 * thread name, configuration and initial request parameters together with a create flag, and its
 * result is optional. A manager can also be registered from a store and an authentication state.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor;

import com.lanritec.pegarules.session.external.associaterequestor.ConfigData;
import com.lanritec.pegarules.session.external.mgmt.authentication.IAuthenticationState;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The managers of the requestors associated with each main requestor.
 */
public interface AssociateRequestorManagerContainer
{
  Optional<AssociateRequestorManager> getAssociateRequestorManager(
      String aMainRequestorId, String aThreadName, ConfigData aConfigData, boolean aShouldCreate, Map<String, String> aInitRequestParameters);

  void removeAssociateRequestorManager(String aMainRequestorId);

  void putAssociateRequestorManager(String aMainRequestorId, AssociateRequestorStore aAssociateRequestorStore, IAuthenticationState authState);

  boolean isFeatureEnabled();

  List<String> getAssociateRequestors(String aMainRequestorId);
}
