/*
 * Holds one bulk of instance keys of an entity's class, as DatabaseFacade.fetchKeysInBulk yields
 * them.
 */
package com.lanritec.platform.indexer.engine.facade.database;

import com.google.common.collect.ImmutableList;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

import java.util.List;

/**
 * Keys of instances of one class of an indexable entity (a bulk).
 */
public class KeyCollection {

  private final IndexableEntity entity;
  private final String className;
  private final List<String> keys;

  /**
   * Takes the class from the entity's getDbClassName, for bulks of the entity's own class.
   */
  public KeyCollection(IndexableEntity entity, List<String> keys) {
    this(entity, entity.getDbClassName(), keys);
  }

  public KeyCollection(IndexableEntity entity, String className, List<String> keys) {
    this.entity = entity;
    this.className = className;
    // Copied into an immutable list, so later changes to the caller's list don't reach the bulk; a
    // null key makes the copy throw.
    this.keys = ImmutableList.copyOf(keys);
  }

  public IndexableEntity getEntity() {
    return entity;
  }

  public String getClassName() {
    return className;
  }

  public List<String> getKeys() {
    return keys;
  }
}
