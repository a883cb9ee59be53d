package com.lanritec.platform.indexer.engine.model.registry;

import com.lanritec.platform.indexer.engine.model.IndexableEntity;

import java.util.List;
import java.util.Optional;

/**
 * The indexable entities of the data models this node holds.
 */
public interface EntityIndexingRegistry {

  /**
   * @param aEntityKey the entity key (IndexableEntity.getKey()).
   * @return the entity of that key.
   */
  Optional<IndexableEntity> findIndexableEntityByKey(String aEntityKey);

  /**
   * @param aGroupKey   the group key.
   * @param aEntityName the entity name.
   * @return the group's entity of that name.
   */
  Optional<IndexableEntity> findIndexableEntity(String aGroupKey, String aEntityName);

  /**
   * @param aClassName a class name.
   * @return the entities of every group that index that class.
   */
  List<IndexableEntity> findByClassName(String aClassName);
}
