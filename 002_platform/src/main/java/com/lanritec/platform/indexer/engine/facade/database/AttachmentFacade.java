package com.lanritec.platform.indexer.engine.facade.database;

import com.lanritec.platform.indexer.engine.model.IndexableEntity;

import java.util.List;

/**
 * The attachments of the instances of an indexable entity.
 */
public interface AttachmentFacade {

  /** The keys among the given ones whose instances have attachments. */
  List<String> filterKeysWithAttachments(IndexableEntity entity, List<String> keys);

  /** The attachments of the instance with the key, with their text. */
  List<Attachment> fetchAttachments(IndexableEntity entity, String instanceKey);
}
