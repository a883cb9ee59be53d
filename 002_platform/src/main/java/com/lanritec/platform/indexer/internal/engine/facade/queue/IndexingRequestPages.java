/*
 * Converts processing requests to and from string properties of a clipboard page. write stores the
 * request's simple class name as pyRequestType plus fields specific to that type, and read
 * switches on the same names. Request class names and the literals in read must therefore stay in
 * step. Numbers and booleans travel as text and are parsed back on read. For entity index and bulk
 * index requests, a failed registry lookup gives EntityIndexRequest.UNRESOLVED. Bulk attachment
 * requests receive the Optional itself.
 */
package com.lanritec.platform.indexer.internal.engine.facade.queue;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI.ApplicationData;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;
import com.lanritec.platform.indexer.internal.engine.processing.request.attachment.bulk.BulkAttachmentRequest;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.BulkIndexRequest;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.EntityIndexRequest;
import com.lanritec.platform.indexer.internal.publication.processing.ModelChangeRequest;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import java.util.List;
import java.util.Optional;

/**
 * The index and model change requests as the pages of queue messages: the entity travels as its key
 * (with its model's publication time) and is looked up in the registry when the message is taken,
 * so a request of an entity no longer known is unresolved.
 */
final class IndexingRequestPages {

  /**
   * Keys are joined with newlines, so a key must not contain one or it splits into two on read.
   * For example, ["A","B"] is stored as "A\nB" and read back as [A, B], and an empty list is
   * stored as "" and read back as empty.
   */
  private static final Joiner KEYS = Joiner.on('\n');

  private IndexingRequestPages() {
  }

  static void write(ProcessingRequest request, ClipboardPage page) {
    // The simple class name is the discriminator read uses. Renaming a request class changes what
    // is written here.
    page.putString("pyRequestType", request.getClass().getSimpleName());
    page.putString("pyTrackingId", request.getTrackingId());
    if (request instanceof EntityIndexRequest) {
      EntityIndexRequest entityRequest = (EntityIndexRequest) request;
      writeEntity(entityRequest.getIndexableEntity(), entityRequest.getTrackingEntityVersion(), page);
      page.putString("pyIndexAttachments", Boolean.toString(entityRequest.isIndexAttachments()));
    } else if (request instanceof BulkIndexRequest) {
      BulkIndexRequest bulk = (BulkIndexRequest) request;
      writeEntity(bulk.getIndexableEntity(), bulk.getTrackingEntityVersion(), page);
      writeKeys(bulk.getClassName(), bulk.getKeys(), page);
      page.putString("pyUpsert", Boolean.toString(bulk.isUpsert()));
      page.putString("pyMaxDivisionSteps", Integer.toString(bulk.getMaxDivisionSteps()));
    } else if (request instanceof BulkAttachmentRequest) {
      BulkAttachmentRequest bulk = (BulkAttachmentRequest) request;
      writeEntity(bulk.getIndexableEntity(), bulk.getTrackingEntityVersion(), page);
      writeKeys(bulk.getClassName(), bulk.getKeys(), page);
    } else if (request instanceof ModelChangeRequest) {
      ModelChangeRequest change = (ModelChangeRequest) request;
      page.putString("pyStorage", change.getExternalStorageType().getPrefix());
      page.putString("pyAppName", change.getApplication().getName());
      // A null version or ruleset is stored as "", and read turns "" back into null. An empty
      // value and a null value therefore both read back as null.
      page.putString("pyAppVersion", Strings.nullToEmpty(change.getApplication().getVersion()));
      page.putString("pyRuleSet", Strings.nullToEmpty(change.getRuleset()));
      page.putString("pyChangeId", change.getChangeId());
      page.putString("pyTimestamp", Long.toString(change.getTimestamp()));
    } else {
      // Any other request type is rejected when it is enqueued, before any message exists.
      throw new IllegalArgumentException("Requests '" + request.getClass().getSimpleName() + "' are not queued.");
    }
  }

  static ProcessingRequest read(ClipboardPage page, EntityIndexingRegistry registry) {
    String trackingId = page.getString("pyTrackingId");
    // Model change requests are handled first because they carry no pyEntityName or
    // pyTrackingEntityVersion for the lookup and parse below.
    if ("ModelChangeRequest".equals(page.getString("pyRequestType"))) {
      return ModelChangeRequest.ofApplication(ExternalStorageServiceImpl.fromPrefix(page.getString("pyStorage")),
          new ApplicationData(page.getString("pyAppName"), Strings.emptyToNull(page.getString("pyAppVersion"))),
          Strings.emptyToNull(page.getString("pyRuleSet")), page.getString("pyChangeId"), Long.parseLong(page.getString("pyTimestamp")),
          trackingId);
    }
    Optional<IndexableEntity> entity = registry.findIndexableEntityByKey(page.getString("pyEntityName"));
    // The version is parsed before the switch, so a page without a numeric version fails here even
    // if its type is unknown.
    long version = Long.parseLong(page.getString("pyTrackingEntityVersion"));
    switch (page.getString("pyRequestType")) {
      case "EntityIndexRequest":
        return entity.map(it -> new EntityIndexRequest(trackingId, it, version,
            Boolean.parseBoolean(page.getString("pyIndexAttachments")))).orElse(EntityIndexRequest.UNRESOLVED);
      case "BulkIndexRequest":
        // The type witness widens the mapped value to ProcessingRequest, so orElse can return
        // UNRESOLVED, which is an EntityIndexRequest, in place of a BulkIndexRequest.
        return entity.<ProcessingRequest>map(it -> new BulkIndexRequest(trackingId, it, page.getString("pyClassName"), readKeys(page),
            version, Boolean.parseBoolean(page.getString("pyUpsert")), Integer.parseInt(page.getString("pyMaxDivisionSteps"))))
            .orElse(EntityIndexRequest.UNRESOLVED);
      case "BulkAttachmentRequest":
        // The possibly empty Optional is passed on, so BulkAttachmentRequest.of decides what an
        // unknown entity yields.
        return BulkAttachmentRequest.of(trackingId, entity, page.getString("pyClassName"), readKeys(page), version);
      default:
        throw new IllegalArgumentException("Unknown queued request '" + page.getString("pyRequestType") + "'");
    }
  }

  private static void writeEntity(IndexableEntity entity, long version, ClipboardPage page) {
    page.putString("pyEntityName", entity.getKey());
    page.putString("pzAppPublicationTime", Long.toString(entity.getPublicationTime()));
    page.putString("pyTrackingEntityVersion", Long.toString(version));
  }

  private static void writeKeys(String className, List<String> keys, ClipboardPage page) {
    page.putString("pyClassName", className);
    page.putString("pyKeys", KEYS.join(keys));
  }

  private static List<String> readKeys(ClipboardPage page) {
    // omitEmptyStrings makes "" read back as an empty list rather than a list with one empty key.
    // It also drops any blank lines between keys.
    return Splitter.on('\n').omitEmptyStrings().splitToList(page.getString("pyKeys"));
  }
}
