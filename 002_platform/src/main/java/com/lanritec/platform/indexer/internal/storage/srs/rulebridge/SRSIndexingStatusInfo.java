/*
 * An immutable status value made through its nested builder. builder takes an entity and starts
 * the label at the entity's name. The setters may be called in any order and any number of times,
 * and build copies the current fields into a new instance. Fields that are never set stay null.
 */
package com.lanritec.platform.indexer.internal.storage.srs.rulebridge;

import com.lanritec.pegarules.priv.biindexing.EntityStatusInfo;
import com.lanritec.pegarules.priv.biindexing.IndexingStatusInfo;
import com.lanritec.pegarules.priv.biindexing.StorageUsage;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

/**
 * The SRS status of one entity: its label, indexing status, storage used (null: nothing indexed)
 * and remaining time.
 */
final class SRSIndexingStatusInfo implements IndexingStatusInfo {

  private final String label;
  private final EntityStatusInfo status;
  private final StorageUsage storageUsage;
  private final String remainingTime;

  private SRSIndexingStatusInfo(Builder aBuilder) {
    label = aBuilder.label;
    status = aBuilder.status;
    storageUsage = aBuilder.storageUsage;
    remainingTime = aBuilder.remainingTime;
  }

  static Builder builder(IndexableEntity aEntity) {
    // The label defaults to the entity name, not the entity's label; label() replaces it.
    return new Builder(aEntity.getEntityName());
  }

  @Override
  public String getLabel() {
    return label;
  }

  @Override
  public EntityStatusInfo getStatus() {
    return status;
  }

  @Override
  public StorageUsage getStorageUsage() {
    return storageUsage;
  }

  @Override
  public String getRemainingTime() {
    return remainingTime;
  }

  static final class Builder {
    private String label;
    private EntityStatusInfo status;
    private StorageUsage storageUsage;
    private String remainingTime;

    /**
     * Private, so a builder can only be obtained through builder(entity).
     */
    private Builder(String aEntityName) {
      label = aEntityName;
    }

    Builder label(String aLabel) {
      label = aLabel;
      return this;
    }

    Builder status(EntityStatusInfo aStatus) {
      status = aStatus;
      return this;
    }

    Builder storageUsage(StorageUsage aStorageUsage) {
      storageUsage = aStorageUsage;
      return this;
    }

    Builder remainingTime(String aRemainingTime) {
      remainingTime = aRemainingTime;
      return this;
    }

    SRSIndexingStatusInfo build() {
      // Fields are copied at construction, so later setter calls on a reused builder do not change
      // instances already built.
      return new SRSIndexingStatusInfo(this);
    }
  }
}
