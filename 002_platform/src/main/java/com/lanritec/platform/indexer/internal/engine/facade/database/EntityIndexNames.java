package com.lanritec.platform.indexer.internal.engine.facade.database;

import com.lanritec.platform.indexer.engine.model.IndexableEntity;

import java.util.Locale;

/**
 * The index an entity's instances are indexed in: one per data model group.
 */
public final class EntityIndexNames {

  private EntityIndexNames() {
  }

  public static String indexOf(IndexableEntity entity) {
    return entity.getGroupName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
  }
}
