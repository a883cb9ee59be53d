/*
 * Finds which instance keys have attachments and reads one instance's attachments as translated
 * Attachment objects. It works through low-level database operations and a translator, each taken
 * from its provider on every call. A DatabaseException in either step is wrapped in a
 * DatabaseIndexingException that names the entity or the instance.
 */
package com.lanritec.platform.indexer.internal.engine.facade.database.attachment;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.engine.facade.database.Attachment;
import com.lanritec.platform.indexer.engine.facade.database.AttachmentFacade;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.internal.engine.serializer.AttachmentKeyByType;
import com.lanritec.platform.indexer.internal.engine.serializer.AttachmentTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The attachments of instances through the attachment queries of the current thread, each file
 * translated to its text.
 */
public class AttachmentFacadeImpl implements AttachmentFacade {

  /**
   * Providers, so each call obtains its ops and translator from the injector at call time instead
   * of holding them for the facade's lifetime.
   */
  private final Provider<AttachmentLowLevelDatabaseOps> databaseOps;
  private final Provider<AttachmentTranslator> translator;
  private final IndexerSettings indexerSettings;

  @Inject
  public AttachmentFacadeImpl(Provider<AttachmentLowLevelDatabaseOps> databaseOps, Provider<AttachmentTranslator> translator,
                              IndexerSettings indexerSettings) {
    this.databaseOps = databaseOps;
    this.translator = translator;
    this.indexerSettings = indexerSettings;
  }

  @Override
  public List<String> filterKeysWithAttachments(IndexableEntity entity, List<String> keys) {
    try {
      // distinct removes keys the query returned more than once, keeping first-seen order, so each
      // instance appears once.
      return databaseOps.get().filterKeysWithAttachments(keys).stream().distinct().collect(Collectors.toList());
    } catch (DatabaseException e) {
      throw new DatabaseIndexingException("Failed to find the instances of '" + entity.getKey() + "' with attachments.", e);
    }
  }

  @Override
  public List<Attachment> fetchAttachments(IndexableEntity entity, String instanceKey) {
    AttachmentLowLevelDatabaseOps ops = databaseOps.get();
    AttachmentTranslator attachmentTranslator = translator.get();
    List<Attachment> attachments = new ArrayList<>();
    try {
      // The size limit in MB is passed to the query, which decides the attachments it leaves out.
      for (AttachmentKeyByType attachment : ops.getAttachments(instanceKey, indexerSettings.getMaximalSizeOfAttachmentInMB())) {
        ClipboardPage page = ops.readAttachment(attachment.getKey());
        // An attachment whose page reads as null is skipped, so the list can be shorter than the
        // query's rows; a failure partway through discards the attachments already read.
        if (null != page) {
          attachments.add(attachmentTranslator.convert(attachment, page));
        }
      }
    } catch (DatabaseException e) {
      throw new DatabaseIndexingException("Failed to read the attachments of '" + instanceKey + "'.", e);
    }
    return attachments;
  }
}
