package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.IndexRequest;

import java.util.List;
import java.util.Objects;

/**
 * Request to index the instances of one class of an entity with the given keys (one bulk of an
 * entity re-index); an upsert bulk merges into the documents already indexed.
 */
public class BulkIndexRequest implements IndexRequest {

  private final String trackingId;
  private final IndexableEntity entity;
  private final String className;
  private final List<String> keys;
  private final long trackingEntityVersion;
  private final boolean upsert;
  private final int maxDivisionSteps;

  public BulkIndexRequest(String trackingId, IndexableEntity entity, String className, List<String> keys,
                          long trackingEntityVersion, boolean upsert, int maxDivisionSteps) {
    this.trackingId = trackingId;
    this.entity = Objects.requireNonNull(entity);
    this.className = className;
    this.keys = ImmutableList.copyOf(keys);
    this.trackingEntityVersion = trackingEntityVersion;
    this.upsert = upsert;
    this.maxDivisionSteps = maxDivisionSteps;
  }

  @Override
  public String getTrackingId() {
    return trackingId;
  }

  @Override
  public boolean isResolved() {
    return true;
  }

  @Override
  public void logArrival(LogHelper handlerLogHelper) {
    if (handlerLogHelper.isDebugEnabled()) {
      handlerLogHelper.debug("[Indexer][Track: '%s'] Processing bulk request with %d keys for entity '%s' (class: '%s')",
          trackingId, keys.size(), entity.getKey(), className);
    }
  }

  @Override
  public IndexableEntity getIndexableEntity() {
    return entity;
  }

  @Override
  public long getTrackingEntityVersion() {
    return trackingEntityVersion;
  }

  public String getClassName() {
    return className;
  }

  public List<String> getKeys() {
    return keys;
  }

  public boolean isUpsert() {
    return upsert;
  }

  /** How many times a bulk that the storage refuses is divided in halves and sent again. */
  public int getMaxDivisionSteps() {
    return maxDivisionSteps;
  }
}
