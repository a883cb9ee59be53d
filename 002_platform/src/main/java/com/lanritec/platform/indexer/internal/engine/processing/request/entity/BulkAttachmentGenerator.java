/*
 * Finds which keys of a bulk have attachments and enqueues those keys as their own bulk.
 * BulkGenerator calls getAttachmentList for each key bulk it has just enqueued as an upsert. That
 * method asks the AttachmentFacade to filter the bulk's keys. Only when some keys are left does it
 * pass them to enqueueBulkWithAttachments, which hands them to the BulkRequestEnqueuer and logs
 * the returned tracking id.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.google.common.base.Joiner;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.facade.database.AttachmentFacade;
import com.lanritec.platform.indexer.engine.facade.database.KeyCollection;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

public class BulkAttachmentGenerator {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(BulkAttachmentGenerator.class);
  /**
   * With the log format's outer quotes, keys a and b print as 'a', 'b'.
   */
  private static final Joiner KEY_JOINER = Joiner.on("', '");

  private final AttachmentFacade facade;

  @Inject
  public BulkAttachmentGenerator(final AttachmentFacade attachmentFacade) {
    this.facade = attachmentFacade;
  }

  /**
   * The tracking id returned by the enqueuer is used only in the trace log.
   */
  void enqueueBulkWithAttachments(
          final BulkRequestEnqueuer bulkRequestEnqueuer,
          final KeyCollection keyCollection) {
    final String attachmentsTrackingId = bulkRequestEnqueuer
            .enqueueSingleAttachmentBulk(keyCollection);
    if (oLog.isTraceEnabled()) {
      oLog.debug("[Indexer][Track: '%s'] Class '%s' (entity: '%s'), new bulk generated for " +
                      "attachments: '%s'", attachmentsTrackingId, keyCollection.getClassName(),
              keyCollection.getEntity().getEntityName(), KEY_JOINER.join(keyCollection.getKeys()));
    }
  }

  /**
   * The result is tied to rootClass and holds only the filtered keys.
   */
  Optional<KeyCollection> getAttachmentList(final IndexableEntity rootClass,
                                            final KeyCollection keyCollection){
    final List<String> keysWithAttachment = facade
            .filterKeysWithAttachments(rootClass, keyCollection.getKeys());

    // An empty filter result gives Optional.empty, so no attachment bulk with zero keys is ever
    // enqueued.
    if (keysWithAttachment.isEmpty()) {
      return Optional.empty();
    } else {
      return Optional.of(new KeyCollection(rootClass, keysWithAttachment));
    }
  }
}
