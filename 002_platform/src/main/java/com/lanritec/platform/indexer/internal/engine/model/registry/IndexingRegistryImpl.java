/*
 * Holds two immutable maps, groups by key and entities by entity key, and serves every lookup from
 * whichever maps the volatile fields reference at the moment of the call. updateGroupModels merges
 * the given groups over the current ones by key, rebuilds the entity map from all registered
 * groups, and then swaps in both maps. Updates are synchronized against one another, while lookups
 * take no lock.
 */
package com.lanritec.platform.indexer.internal.engine.model.registry;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The node's registry of data model groups and their entities. Readers see a consistent snapshot;
 * an update replaces it.
 */
public class IndexingRegistryImpl implements EntityIndexingRegistry, GroupIndexingRegistry {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(IndexingRegistryImpl.class);

  /**
   * Never mutated, only replaced by an update; volatile makes the new map visible to reader
   * threads without locking.
   */
  private volatile Map<String, IndexableGroup> groups = ImmutableMap.of();

  /**
   * Derived from groups: every entity of every registered group, rebuilt on each update.
   */
  private volatile Map<String, IndexableEntity> entities = ImmutableMap.of();

  @Override
  public Optional<IndexableEntity> findIndexableEntityByKey(String aEntityKey) {
    // A null key returns empty before the map is touched; an unknown key also gives empty.
    return null == aEntityKey ? Optional.empty() : Optional.ofNullable(entities.get(aEntityKey));
  }

  @Override
  public Optional<IndexableEntity> findIndexableEntity(String aGroupKey, String aEntityName) {
    // Builds the same entity key the map is filled with, so this is a plain key lookup.
    return findIndexableEntityByKey(IndexableEntity.createKey(aGroupKey, aEntityName));
  }

  @Override
  public List<IndexableEntity> findByClassName(String aClassName) {
    // Linear scan of all entities; the result follows the map's order, which is group order and
    // then entity order within each group.
    return entities.values().stream().filter(entity -> aClassName.equals(entity.getDbClassName()))
        .collect(ImmutableList.toImmutableList());
  }

  @Override
  public Optional<IndexableGroup> findIndexableGroupByKey(String aGroupKey) {
    return null == aGroupKey ? Optional.empty() : Optional.ofNullable(groups.get(aGroupKey));
  }

  @Override
  public Optional<IndexableGroup> findIndexableGroupByDatabaseKey(String aDatabaseKey) {
    // The first matching group in registry order wins when several list the same database key.
    return groups.values().stream().filter(group -> group.getDatabaseKeys().contains(aDatabaseKey)).findFirst();
  }

  @Override
  public synchronized void updateGroupModels(Collection<IndexableGroup> aGroups, RegistryUpdateTrigger aTrigger) {
    // Starts from the current groups, so groups absent from aGroups stay registered; nothing here
    // removes a group.
    Map<String, IndexableGroup> updated = new LinkedHashMap<>(groups);
    // A group with an existing key replaces the old one in its original position; within aGroups,
    // a later duplicate key wins.
    aGroups.forEach(group -> updated.put(group.getKey(), group));
    Map<String, IndexableEntity> updatedEntities = new LinkedHashMap<>();
    // Rebuilt from all groups, not only the updated ones, so entities dropped from a replaced
    // group disappear; for equal entity keys, the later group wins.
    updated.values().forEach(group -> group.getEntities().forEach(entity -> updatedEntities.put(entity.getKey(), entity)));
    groups = ImmutableMap.copyOf(updated);
    entities = ImmutableMap.copyOf(updatedEntities);
    if (oLog.isInfoEnabled()) {
      oLog.info("[Indexer][Registry] Groups '%s' updated (%s)",
          new Object[]{aGroups.stream().map(IndexableGroup::getKey).collect(Collectors.joining("', '")), aTrigger});
    }
  }
}
