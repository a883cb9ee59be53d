/*
 * A request to reindex every instance of one indexable entity, carrying a tracking id, the entity,
 * a tracking entity version and a flag for indexing attachments. The public constructors reject a
 * null entity, so only the UNRESOLVED sentinel reports isResolved as false. Handlers read the
 * flag, and BulkGenerator combines it with the entity having an _attachments property.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.IndexRequest;

import java.util.Objects;

/**
 * Request to reindex all instances of an indexable entity.
 */
public class EntityIndexRequest
implements IndexRequest {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * A sentinel with a null entity and tracking id, version -1 and attachments off.
   */
  public static final EntityIndexRequest UNRESOLVED = new EntityIndexRequest();

  private final String trackingId;
  private final IndexableEntity entity;
  /**
   * This is -1 when the two-argument constructor is used.
   */
  private final long trackingEntityVersion;
  private final boolean indexAttachments;

  private EntityIndexRequest() {
    this.trackingId = null;
    this.entity = null;
    this.trackingEntityVersion = -1L;
    indexAttachments = false;
  }

  /**
   * Defaults to version -1 with attachment indexing off.
   */
  public EntityIndexRequest(final String trackingId, final IndexableEntity entity) {
    this(trackingId, entity, -1L, false);
  }

  public EntityIndexRequest(
          final String trackingId,
          final IndexableEntity entity,
          final long trackingEntityVersion,
          final boolean indexAttachments) {
    // A null entity throws NullPointerException here, while a null tracking id is accepted.
    this.entity = Objects.requireNonNull(entity);
    this.trackingId = trackingId;
    this.trackingEntityVersion = trackingEntityVersion;
    this.indexAttachments = indexAttachments;
  }

  @Override
  public IndexableEntity getIndexableEntity() {
    return entity;
  }

  @Override
  public String getTrackingId() {
    return trackingId;
  }

  @Override
  public boolean isResolved() {
    return null != this.entity;
  }

  public boolean isIndexAttachments() {
    return indexAttachments;
  }

  @Override
  public void logArrival(final LogHelper handlerLogHelper) {
    if (handlerLogHelper.isDebugEnabled()) {
      // The message is built only when debug is enabled and logs the entity's key, not its name.
      handlerLogHelper.debug(
              "[Indexer][Track: '%s'] Processing entity reindex request for entity '%s'",
              getTrackingId(), getIndexableEntity().getKey());
    }
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o)
      return true;
    // The exact class check means an instance of a subclass never equals an EntityIndexRequest.
    if (o == null || getClass() != o.getClass())
      return false;
    final EntityIndexRequest that = (EntityIndexRequest) o;
    // All four fields must match, so two requests for one entity with different tracking ids are
    // unequal.
    return Objects.equals(entity, that.entity) //
            && Objects.equals(trackingId, that.trackingId) //
            && Objects.equals(trackingEntityVersion, that.trackingEntityVersion)
            && Objects.equals(indexAttachments, that.indexAttachments);
  }

  @Override
  public int hashCode() {
    // Hashing on the entity alone still agrees with equals, because equal requests share the
    // entity. Requests for one entity therefore share a hash.
    return Objects.hash(entity);
  }

  @Override
  public long getTrackingEntityVersion() {
    return this.trackingEntityVersion;
  }

}
