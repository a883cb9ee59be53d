/*
 * Immutable index request carrying a tracking id, the entity whose attachments are indexed, a
 * class name, a list of instance keys and a tracked entity version. Instances come only from the
 * factory of, which yields the shared UNRESOLVED instance when no entity is given. isResolved
 * tells the two apart by a null entity, and the handler reads the class name and keys to fetch the
 * instances.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.attachment.bulk;

import com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.IndexRequest;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class BulkAttachmentRequest implements IndexRequest {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Shared marker for an unknown entity, with a null id, entity and class name, no keys and
   * version -1. Only the null entity makes it unresolved.
   */
  static final BulkAttachmentRequest UNRESOLVED = new BulkAttachmentRequest(
      null, null, null, ImmutableList.of(), -1L);

  private final String trackingId;
  private final IndexableEntity entity;
  private final String className;
  private final List<String> keys;
  private final long trackingEntityVersion;

  /**
   * The request for the keys of instances of the class whose attachments the entity indexes;
   * UNRESOLVED when the entity is not (or no longer) known.
   */
  public static BulkAttachmentRequest of(
      String trackingId, Optional<IndexableEntity> entity, String className, List<String> keys, long trackingEntityVersion) {
    return entity.map(it -> new BulkAttachmentRequest(trackingId, it, className, keys, trackingEntityVersion)).orElse(UNRESOLVED);
  }

  private BulkAttachmentRequest(
      String trackingId, IndexableEntity entity, String className, List<String> keys, long trackingEntityVersion) {

    this.trackingId = trackingId;
    this.entity = entity;
    this.className = className;
    // Keys are held in an immutable copy, so later changes to the caller's list don't reach the
    // request; Guava rejects null keys here with an exception.
    this.keys = ImmutableList.copyOf(keys);
    this.trackingEntityVersion = trackingEntityVersion;
  }

  @Override
  public String getTrackingId() {
    return trackingId;
  }

  @Override
  public boolean isResolved() {
    return null != entity;
  }

  @Override
  public void logArrival(LogHelper handlerLogHelper) {
    // Formatting is skipped unless debug is on, since building the message reads the entity key
    // and the key count.
    if (handlerLogHelper.isDebugEnabled()) {
      handlerLogHelper.debug(
          "[Indexer][Track: '%s'] Processing bulk attachment request with %d keys for entity '%s' (class: '%s')",
          getTrackingId(),
          getKeys().size(),
          getIndexableEntity().getKey(),
          className);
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

  /**
   * Returns the same entity as getIndexableEntity.
   */
  public IndexableEntity getEntity() {
    return entity;
  }

  public String getClassName() {
    return className;
  }

  public List<String> getKeys() {
    return keys;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BulkAttachmentRequest that = (BulkAttachmentRequest) o;
    // Equality covers all five fields, including the version and the entity.
    return trackingEntityVersion == that.trackingEntityVersion &&
        Objects.equals(trackingId, that.trackingId) &&
        Objects.equals(entity, that.entity) &&
        Objects.equals(className, that.className) &&
        Objects.equals(keys, that.keys);
  }

  @Override
  public int hashCode() {

    return Objects.hash(trackingId, entity, className, keys, trackingEntityVersion);
  }

  @Override
  public String toString() {
    // The text omits the entity and the version, so two requests that differ only there print
    // alike.
    return "BulkAttachmentRequest{"
        + "trackingId='" + trackingId + '\''
        + ", className='" + className + '\''
        + ", keys=" + keys
        + '}';
  }
}
