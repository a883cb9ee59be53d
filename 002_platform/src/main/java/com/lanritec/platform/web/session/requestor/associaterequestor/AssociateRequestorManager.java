package com.lanritec.platform.web.session.requestor.associaterequestor;

import com.lanritec.pegarules.session.external.associaterequestor.ConfigData;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The requestors associated with one main requestor, one per thread name.
 */
public interface AssociateRequestorManager
{
  void createAssociatedRequestor(String aThreadName, ConfigData aConfigData, Map<String, String> aInitRequestParameters);

  Optional<String> getAssociateRequestorId(String aThreadName);

  /** Hands the manager's authentication state to each of its live requestors. */
  void updateAuthStateInAssociateRequestors();

  List<String> getAllAssociateRequestorIds();
}
