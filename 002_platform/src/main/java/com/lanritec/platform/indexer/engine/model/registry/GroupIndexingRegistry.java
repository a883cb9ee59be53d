package com.lanritec.platform.indexer.engine.model.registry;

import com.lanritec.platform.indexer.engine.model.IndexableGroup;

import java.util.Collection;
import java.util.Optional;

/**
 * The data model groups this node holds.
 */
public interface GroupIndexingRegistry {

  /**
   * @param aGroupKey the group key (its name).
   * @return the group of that key.
   */
  Optional<IndexableGroup> findIndexableGroupByKey(String aGroupKey);

  /**
   * @param aDatabaseKey the key (pzInsKey) of a data model record.
   * @return the group read from that record.
   */
  Optional<IndexableGroup> findIndexableGroupByDatabaseKey(String aDatabaseKey);

  /**
   * Puts the groups in the registry, each replacing the group of the same key.
   *
   * @param aGroups  the groups.
   * @param aTrigger what made the change.
   */
  void updateGroupModels(Collection<IndexableGroup> aGroups, RegistryUpdateTrigger aTrigger);
}
