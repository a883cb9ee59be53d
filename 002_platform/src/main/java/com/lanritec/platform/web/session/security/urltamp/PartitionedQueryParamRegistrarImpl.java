/*
 * Keeps query-parameter registrations grouped by partition name, with each partition backed by its
 * own QueryParamRegistrarImpl built from the injected secured-features object. register creates a
 * partition's registrar on first use and adds the parameters while holding the write lock.
 * isRegistered asks every partition while holding the read lock and returns true if any one of
 * them accepts the parameters. The map is serialized, while the lock and the features object are
 * transient and are rebuilt in readObject; copy uses the same serialization round trip to produce
 * a deep copy.
 */
package com.lanritec.platform.web.session.security.urltamp;

import com.google.gson.annotations.Expose;
import com.google.inject.Inject;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.session.security.urltamp.PartitionedQueryParamRegistrar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PartitionedQueryParamRegistrarImpl implements Serializable, PartitionedQueryParamRegistrar
{
  private static final String VERSION = ModuleVersion.register("$Id: $");

  private static final long serialVersionUID = 1335361947946511517L;

  public static final LogHelper oLog = new LogHelper(PartitionedQueryParamRegistrar.class);

  @Expose
  private Map<String, QueryParamRegistrar> registeredQueryParams = new ConcurrentHashMap<>();

  /**
   * Transient, so it is not written out; readObject creates a new one, because a deserialized
   * object would otherwise hold null here.
   */
  private transient ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  
  private transient QueryParamSecuredFeatures queryParamSecuredFeatures;

  
  @Inject
  public PartitionedQueryParamRegistrarImpl(QueryParamSecuredFeatures queryParamSecuredFeatures) 
  {
    this.queryParamSecuredFeatures = queryParamSecuredFeatures;
  }

  @Override
  public void register(String partitionName, Map<String, String> queryParams)
  {
    readWriteLock.writeLock().lock();
    try
    {
      // A new registrar is built only the first time a partition name is seen; later calls for the
      // same name add to the existing registrar.
      QueryParamRegistrar registrar = registeredQueryParams.computeIfAbsent(partitionName, (r) -> {
        return getQueryParamRegistrar();
      });
      registrar.register(queryParams);
    }
    finally
    {
      readWriteLock.writeLock().unlock();
    }
  }


  @Override
  public boolean isRegistered(Map<String, String> queryParams, boolean validateAllFeatures)
  {
    readWriteLock.readLock().lock();
    try
    {
      // An empty map gives false; with partitions A and B, parameters accepted only by B still
      // give true.
      return registeredQueryParams.values().stream().anyMatch(r -> r.isRegistered(queryParams, validateAllFeatures));
    }
    finally
    {
      readWriteLock.readLock().unlock();
    }
  }

  @Override
  public void clear(String partitionName)
  {
    // the partition is not removed. Instead, it is associated to an empty registrar
    // that way, the partition can be populated again if needed
    registeredQueryParams.replace(partitionName, getQueryParamRegistrar());
  }

  @Override
  public void clear()
  {
    // Removes every partition outright, unlike the per-partition clear, which keeps the name
    // mapped to an empty registrar.
    registeredQueryParams.clear();
  }
  
  private QueryParamRegistrar getQueryParamRegistrar()
  {
    return new QueryParamRegistrarImpl(queryParamSecuredFeatures);
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      readWriteLock = new ReentrantReadWriteLock();
      // Features come from the shared instance because the injected object was not serialized.
      queryParamSecuredFeatures = QueryParamSecuredFeaturesImpl.getInstance();
  }

  @Override
  public String toString()
  {
    return registeredQueryParams.toString();
  }

  
  @Override
  public PartitionedQueryParamRegistrar copy()
  {
    try
    {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      ObjectOutputStream outputStrm = new ObjectOutputStream(outputStream);
      outputStrm.writeObject(this);

      ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
      ObjectInputStream objInputStream = new ObjectInputStream(inputStream);
      // The result is built from the stream, so it holds its own map and registrars, and later
      // changes to either object do not reach the other.
      return (PartitionedQueryParamRegistrar) objInputStream.readObject();
    }
    catch (IOException | ClassNotFoundException ex)
    {
      // On failure the error is logged and this same instance is returned, so the caller gets the
      // original object rather than a copy.
      oLog.error("Exception cloning registrar ", ex);
    }
    return this;
  }
}
