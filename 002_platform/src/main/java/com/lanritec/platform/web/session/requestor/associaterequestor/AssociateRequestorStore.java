package com.lanritec.platform.web.session.requestor.associaterequestor;

import java.util.List;
import java.util.Optional;

/**
 * The ids of the requestors associated with a main requestor, by thread name.
 */
public interface AssociateRequestorStore
{
  void put(String aThreadName, String aRequestorId);

  Optional<String> get(String aThreadName);

  List<String> getAll();
}
