/*
 * Creates each associated requestor through the session provider with the type ASSOCIATED. It
 * gives the requestor the caller's initial parameters and the authentication state passed in at
 * construction, then records the requestor's id in the store under its thread name. Reads go
 * through the store and then ask the session provider for each id, so an id whose requestor the
 * provider returns as null drops out of the results while staying in the store. Both at creation
 * and on each update, the requestor receives that construction-time authentication state.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal;

import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.associaterequestor.ConfigData;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.mgmt.authentication.IAuthenticationState;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorManager;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorStore;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorUtil;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent.AssociateRequestorAsyncEventManager;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Creates the associated requestors of one main requestor through the session provider and keeps
 * their ids in its store by thread name. A requestor that was destroyed (see the destroy event of
 * the async event manager) no longer counts.
 */
public class AssociateRequestorManagerImpl implements AssociateRequestorManager
{
  private static final String REQUESTOR_TYPE = "ASSOCIATED";

  private final AssociateRequestorStore mStore;
  private final PRSessionProviderForModules mSessionProvider;
  private final IAuthenticationState mAuthState;

  public AssociateRequestorManagerImpl(AssociateRequestorStore aStore, PRSessionProviderForModules aSessionProvider,
      AssociateRequestorUtil aAssociateRequestorUtil, AssociateRequestorAsyncEventManager aAsyncEventManager, IAuthenticationState aAuthState)
  {
    mStore = aStore;
    mSessionProvider = aSessionProvider;
    mAuthState = aAuthState;
  }

  @Override
  public void createAssociatedRequestor(String aThreadName, ConfigData aConfigData, Map<String, String> aInitRequestParameters)
  {
    IPRRequestor requestor = mSessionProvider.createRequestor(REQUESTOR_TYPE);
    // The parameters and the authentication are set before the id is stored, so if either step
    // throws, the store gets no id for the thread name.
    requestor.getParameters().putAll(aInitRequestParameters);
    requestor.setAuthenticationState(mAuthState);
    // With the in-memory store, creating again for the same thread name replaces the stored id.
    mStore.put(aThreadName, requestor.getRequestorId());
  }

  @Override
  public Optional<String> getAssociateRequestorId(String aThreadName)
  {
    // Empty when no id is stored for the thread name and also when the session provider returns
    // null for the stored id.
    return mStore.get(aThreadName).filter(id -> mSessionProvider.getRequestor(id) != null);
  }

  @Override
  public void updateAuthStateInAssociateRequestors()
  {
    for (String id : getAllAssociateRequestorIds())
    {
      IPRRequestor requestor = mSessionProvider.getRequestor(id);
      // The ids were already filtered, but this check covers a requestor that goes away between
      // the filtering and this lookup.
      if (requestor != null)
      {
        requestor.setAuthenticationState(mAuthState);
      }
    }
  }

  @Override
  public List<String> getAllAssociateRequestorIds()
  {
    // Copies the stored ids and keeps those the session provider still returns; the store is not
    // pruned, so an id that is gone is checked again on every call.
    return mStore.getAll().stream().filter(id -> mSessionProvider.getRequestor(id) != null).collect(Collectors.toList());
  }
}
