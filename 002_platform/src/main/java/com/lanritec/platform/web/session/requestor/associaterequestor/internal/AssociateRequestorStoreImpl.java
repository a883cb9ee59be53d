/*
 * Maps each thread name to the id of its requestor in a concurrent map, so several threads can put
 * and read without locking; a put for a known thread name overwrites its id.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal;

import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Requestor ids by thread name, in memory.
 */
public class AssociateRequestorStoreImpl implements AssociateRequestorStore
{
  /**
   * ConcurrentHashMap throws NullPointerException for a null key or value.
   */
  private final Map<String, String> mRequestorIds = new ConcurrentHashMap<>();

  @Override
  public void put(String aThreadName, String aRequestorId)
  {
    mRequestorIds.put(aThreadName, aRequestorId);
  }

  @Override
  public Optional<String> get(String aThreadName)
  {
    return Optional.ofNullable(mRequestorIds.get(aThreadName));
  }

  @Override
  public List<String> getAll()
  {
    // A snapshot copy in no set order; changing it does not change the map.
    return new ArrayList<>(mRequestorIds.values());
  }
}
