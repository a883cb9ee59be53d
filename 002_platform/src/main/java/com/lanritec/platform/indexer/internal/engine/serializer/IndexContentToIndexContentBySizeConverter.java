package com.lanritec.platform.indexer.internal.engine.serializer;

import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.engine.facade.database.Attachment;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.search.indexer.IndexContent;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.inject.Inject;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Packages the attachments of an instance into its document (the entity's "_attachments"
 * property) and sizes the document, for bulks bounded by size.
 */
public class IndexContentToIndexContentBySizeConverter {

  static final String ATTACHMENTS = "_attachments";

  private final IndexerSettings indexerSettings;

  @Inject
  public IndexContentToIndexContentBySizeConverter(IndexerSettings indexerSettings) {
    this.indexerSettings = indexerSettings;
  }

  /** The size in bytes a bulk of attachments may reach. */
  public long getMaximalAllowedSize() {
    return indexerSettings.getMaxAttachmentBulkSizeInBytes();
  }

  /**
   * The instance's document with its attachments; an instance without attachments gives a size of 0
   * (nothing to send).
   */
  @SuppressWarnings("unchecked")
  public IndexContentBySize packageAttachments(IndexableEntity entity, IndexContent content, List<Attachment> attachments) {
    if (attachments.isEmpty()) {
      return new IndexContentBySize(content, 0);
    }
    JSONArray packaged = new JSONArray();
    for (Attachment attachment : attachments) {
      JSONObject json = new JSONObject();
      json.put("content", attachment.getContent());
      json.put("memo", attachment.getMemo());
      json.put("pzInsKey", attachment.getPzInsKey());
      json.put("title", attachment.getTitle());
      json.put("key", attachment.getKey());
      packaged.add(json);
    }
    content.getJson().put(ATTACHMENTS, packaged);
    return new IndexContentBySize(content, content.getJson().toJSONString().getBytes(StandardCharsets.UTF_8).length);
  }
}
