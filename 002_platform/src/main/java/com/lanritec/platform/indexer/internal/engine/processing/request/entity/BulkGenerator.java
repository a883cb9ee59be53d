package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseFacade;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIterator;
import com.lanritec.platform.indexer.engine.facade.database.KeyCollection;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.internal.engine.error.ExceptionAggregator;
import com.lanritec.platform.search.dispatcher.Indexing;

import java.util.function.Function;

import javax.inject.Inject;

/**
 * Creates queue requests with up to max bulk size keys of the passed value.
 */
public class BulkGenerator {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(BulkGenerator.class);
  private static final Joiner KEY_JOINER = Joiner.on("', '");

  private final EventBus eventBus;
  private final DatabaseFacade facade;
  private final IndexerSettings settings;
  private final BulkAttachmentGenerator bulkAttachmentGenerator;


  @Inject
  public BulkGenerator(final @Indexing EventBus eventBus, final DatabaseFacade databaseFacade,
                       final IndexerSettings indexerSettings,
                       final BulkAttachmentGenerator bulkAttachmentGenerator) {
    this.eventBus = eventBus;
    this.facade = databaseFacade;
    this.settings = indexerSettings;
    this.bulkAttachmentGenerator = bulkAttachmentGenerator;
  }

  BulkRequestEnqueuer createEnqueuer(final EntityIndexRequest request, final QueueFacade batchQueue) {
    // The enqueuer is tied to this single request and to the configured maximum number of division
    // steps.
    return new BulkRequestEnqueuer(batchQueue, request, settings.getMaxBulkDivisionSteps());
  }

  /**
   * Retrieves all keys qualifying for bulk indexing. Creates and enqueues bulks for each indexable
   * descendant class.
   *
   * @param request       Encapsulated information about the indexing.
   * @param bulkEnqueuer  {@link BulkRequestEnqueuer} instance to enqueue bulk to the batch queue.
   * @param bulkExceptionCollector Collects exceptions raised while producing bulks.
   */
  void produceBulks(final EntityIndexRequest request,
                    final BulkRequestEnqueuer bulkEnqueuer,
                    final ExceptionAggregator<IndexerException> bulkExceptionCollector) {

    // first index the top class
    produceBulks(request, request.getIndexableEntity().getDbClassName(), bulkEnqueuer, bulkExceptionCollector);
    // no descendant, it's over
  }

  /**
   * Retrieves all keys qualifying for bulk indexing for a given descendant class. Creates and
   * enqueues bulks.
   *
   * @param request       Encapsulated information about the indexing.
   * @param className     Descendant class whose keys are to be enqueued.
   * @param bulkEnqueuer  {@link BulkRequestEnqueuer} instance to enqueue bulk to the batch queue.
   * @param bulkExceptionCollector Collects exceptions raised while producing bulks.
   */
  void produceBulks(
          final EntityIndexRequest request,
          final String className,
          final BulkRequestEnqueuer bulkEnqueuer,
          final ExceptionAggregator<IndexerException> bulkExceptionCollector) {

    final int maxBulkSize = settings.getMaxBulkSize();
    // The check is outside the try, so a non-positive size throws IllegalStateException to the
    // caller. The exception is not collected and no completion event is posted.
    Preconditions.checkState(maxBulkSize > 0,
                             "IndexerSettings: max bulk size is 0, check the validation routines in the implementation");

    // The iterator is closed on every path. Failures from fetching or enqueueing go to the
    // collector rather than propagating, so the caller decides how to report them.
    try (final DatabaseIterator<KeyCollection> keyCollectionIterator = facade
            .fetchKeysInBulk(request.getIndexableEntity(), className, maxBulkSize)) {
      enqueueAllBulksUsing(request, keyCollectionIterator, bulkEnqueuer);
    }
    catch (final Exception e) {
      bulkExceptionCollector.add(e);
    }
    finally {
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Indexer][Track: '%s'] Enqueued %d instances of class '%s' (entity: '%s')",
                   request.getTrackingId(), bulkEnqueuer.getEnqueuedCounter(), className,
                   request.getIndexableEntity().getEntityName());
      }

      // Posted from finally, so listeners get a completion even after a failure. The count is
      // whatever was enqueued before the failure, possibly 0.
      eventBus
              .post(new BulkGenerationCompletedEvent(request.getIndexableEntity(),
                                                     bulkEnqueuer.getEnqueuedCounter()));
    }
  }

  private void enqueueAllBulksUsing(final EntityIndexRequest request,
                                    final DatabaseIterator<KeyCollection> keyCollectionIterator,
                                    final BulkRequestEnqueuer bulkEnqueuer) {
    while (keyCollectionIterator.hasNext()) {
      final KeyCollection keyCollection = keyCollectionIterator.next();
      // When attachments are wanted, every bulk is first enqueued as an upsert bulk. Its keys that
      // have attachments follow as a second bulk, in that order.
      if (shouldIndexAttachments(request)) {
        enqueueBulk(bulkEnqueuer::enqueueSingleUpsertBulk, keyCollection);
        bulkAttachmentGenerator.getAttachmentList(request.getIndexableEntity(), keyCollection)
                .ifPresent(it ->
                        bulkAttachmentGenerator.enqueueBulkWithAttachments(bulkEnqueuer, it));

      } else {
        enqueueBulk(bulkEnqueuer::enqueueSingleBulk, keyCollection);
      }
    }
  }

  private boolean shouldIndexAttachments(final EntityIndexRequest request){
    // Both conditions are required: the entity must declare an "_attachments" property and the
    // request must ask for attachments.
    return hasAttachmentProperty(request.getIndexableEntity())
            && request.isIndexAttachments();
  }

  private boolean hasAttachmentProperty(final IndexableEntity indexableEntity) {
    return indexableEntity.getFlatStructure().getProperty("_attachments").isPresent();
  }

  /**
   * The tracking id returned by the enqueuer is used only for trace logging.
   */
  private void enqueueBulk(Function<KeyCollection, String> queueEnqueuer, KeyCollection keyCollection) {
    final String trackingId = queueEnqueuer.apply(keyCollection);
    if (oLog.isTraceEnabled()) {
      oLog.debug("[Indexer][Track: '%s'] Class '%s' (entity: '%s'), new bulk generated: '%s'",
              trackingId, keyCollection.getClassName(),
              keyCollection.getEntity().getEntityName(), KEY_JOINER.join(keyCollection.getKeys()));
    }
  }
}
