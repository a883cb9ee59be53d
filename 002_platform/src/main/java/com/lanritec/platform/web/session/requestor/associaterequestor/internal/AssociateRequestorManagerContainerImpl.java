/*
 * Keeps one AssociateRequestorManager per main requestor id in a concurrent map and hands them out
 * on request. getAssociateRequestorManager returns an existing manager directly. When asked to
 * create, it goes through a synchronized method that re-reads the map, builds a manager over a
 * fresh store if none exists, and adds an associated requestor for the calling thread name.
 * putAssociateRequestorManager registers a manager around a given store, and
 * removeAssociateRequestorManager drops the entry. Every manager built here shares the session
 * provider, util and async event manager injected into the container.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.associaterequestor.ConfigData;
import com.lanritec.pegarules.session.external.mgmt.authentication.IAuthenticationState;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorConfig;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorManager;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorManagerContainer;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorStore;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorUtil;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent.AssociateRequestorAsyncEventManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class AssociateRequestorManagerContainerImpl implements AssociateRequestorManagerContainer
{

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper OLOG = new LogHelper(AssociateRequestorManagerContainerImpl.class);

  /**
   * Keyed by main requestor id; reads take no lock, while creation is serialized through the
   * synchronized createAssociateRequestorManager.
   */
  private final Map<String, AssociateRequestorManager> mAssociateRequestorMappings = new ConcurrentHashMap<>();
  private final AssociateRequestorConfig mConfig;
  private final PRSessionProviderForModules mSessionProviderModule;
  private final AssociateRequestorUtil mAssociateRequestorUtil;
  private final AssociateRequestorAsyncEventManager mAyncEventManager;

  /**
   * @param aConfig
   * @param aSessionProviderModule
   * @param aAssociateRequestorUtil
   * @param aAyncEventManager
   */
  @Inject
  public AssociateRequestorManagerContainerImpl(
      AssociateRequestorConfig aConfig, PRSessionProviderForModules aSessionProviderModule,
      AssociateRequestorUtil aAssociateRequestorUtil, AssociateRequestorAsyncEventManager aAyncEventManager)
  {
    this.mConfig = aConfig;
    this.mSessionProviderModule = aSessionProviderModule;
    this.mAssociateRequestorUtil = aAssociateRequestorUtil;
    this.mAyncEventManager = aAyncEventManager;
    
    // Initialize the Async Event Manager
    this.mAyncEventManager.initialize();
  }

  @Override
  public Optional<AssociateRequestorManager> getAssociateRequestorManager(
      String aMainRequestorId, String aThreadName, ConfigData aConfigData, boolean aShouldCreate, Map<String, String> aInitRequestParameters)
  {
    if (StringUtils.isEmpty(aMainRequestorId))
    {
      return Optional.empty();
    }
    AssociateRequestorManager associateRequestorManager = mAssociateRequestorMappings.get(aMainRequestorId);
    // Without creation, an existing manager is returned as is, even when aConfigData is null,
    // because this check comes before the null check below.
    if (associateRequestorManager != null && !aShouldCreate)
    {
      return Optional.ofNullable(associateRequestorManager);
    }
    // Reached when no manager exists or creation is requested. With no config nothing can be
    // built, so even an existing manager is not returned when aShouldCreate is true.
    if (aConfigData == null)
    {
      return Optional.empty();
    }
    if (aShouldCreate)
    {
      createAssociateRequestorManager(aMainRequestorId, aThreadName, aConfigData, aInitRequestParameters, associateRequestorManager);
    }
    if (OLOG.isDebugEnabled())
    {
      OLOG.debug("Associate Requestor Thread %s is associated to Main Requestor %s.", aThreadName, aMainRequestorId);
    }
    // Reads the map again because the manager may have been added just above or by another thread;
    // with aShouldCreate false and no entry, the result is empty.
    return Optional.ofNullable(mAssociateRequestorMappings.get(aMainRequestorId));
  }

  /**
   * Create or add AssociateRequestorManager instance for main.
   *
   * @param aMainRequestorId the main requestor id.
   * @param aThreadName      the thread name associated with associate requestor.
   * @param aConfigData      the config data.
   */
  private synchronized void createAssociateRequestorManager(
      String aMainRequestorId, String aThreadName, ConfigData aConfigData, Map<String, String> aInitRequestParameters, AssociateRequestorManager associateRequestorManager)
  {
    Map<String, String> filteredParams = filterParameters(aInitRequestParameters);

    // The manager passed in was read before the lock was taken, so it is replaced by a fresh
    // lookup; two threads creating for the same main id thus end up sharing one manager.
    associateRequestorManager = mAssociateRequestorMappings.get(aMainRequestorId);
    if (associateRequestorManager == null)
    {
      associateRequestorManager = new AssociateRequestorManagerImpl(new AssociateRequestorStoreImpl(), mSessionProviderModule,
              mAssociateRequestorUtil, mAyncEventManager, aConfigData.getAuthenticationState());
      // The first associated requestor is created before the put, so a manager built here becomes
      // visible to readers only once that requestor exists.
      associateRequestorManager.createAssociatedRequestor(aThreadName, aConfigData, filteredParams);
      mAssociateRequestorMappings.put(aMainRequestorId, associateRequestorManager);
    }
    else
    {
      // A thread name that already has a requestor under this manager is left alone, so repeated
      // create calls for the same thread add nothing.
      Optional<String> associatedRequestorId = associateRequestorManager.getAssociateRequestorId(aThreadName);
      if (!associatedRequestorId.isPresent())
      {
        associateRequestorManager.createAssociatedRequestor(aThreadName, aConfigData, filteredParams);
      }
    }
  }

  /**
   * Keeps only the keys for which getAtomicPropertyName returns non-null; for example, {a=1, b=2}
   * where only a maps gives {a=1}. The input must be non-null because forEach is called on it
   * directly; an empty input gives an empty map.
   */
  private Map<String, String> filterParameters(Map<String, String> aInitRequestParameters) {
    Map<String, String> filteredParams = new HashMap<>();
    aInitRequestParameters.forEach((k,v) -> {
      if(mAssociateRequestorUtil.getAtomicPropertyName(k) != null)
        filteredParams.put(k,v);
    } );
    return filteredParams;
  }

  @Override
  public void removeAssociateRequestorManager(String aMainRequestorId)
  {
    mAssociateRequestorMappings.remove(aMainRequestorId);
  }

  @Override
  public void putAssociateRequestorManager(String aMainRequestorId, AssociateRequestorStore aAssociateRequestorStore, IAuthenticationState authState)
  {
    AssociateRequestorManager associateRequestorManager = new AssociateRequestorManagerImpl(aAssociateRequestorStore,
            mSessionProviderModule, mAssociateRequestorUtil, mAyncEventManager, authState);
    // putIfAbsent keeps any manager already mapped for this id. In that case the new manager is
    // still built and has its requestors updated below, but it is not stored.
    mAssociateRequestorMappings.putIfAbsent(aMainRequestorId, associateRequestorManager);

    //Update auth state for any already running associate requestors
    associateRequestorManager.updateAuthStateInAssociateRequestors();
  }

  @Override
  public boolean isFeatureEnabled()
  {
    return mConfig.canCreateAssociateRequestor();
  }

  @Override
  public List<String> getAssociateRequestors(String aMainRequestorId)
  {
    AssociateRequestorManager manager = mAssociateRequestorMappings.get(aMainRequestorId);
    if (manager != null)
    {
      return manager.getAllAssociateRequestorIds();
    }

    // Returns a new, modifiable empty list when no manager is mapped, so callers never receive
    // null.
    return new ArrayList<>();
  }
}
