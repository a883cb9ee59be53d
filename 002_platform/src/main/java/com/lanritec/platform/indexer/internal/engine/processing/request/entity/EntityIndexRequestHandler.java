/*
 * Handles a request to reindex one entity by removing what is already indexed for it and then
 * enqueuing its keys. handle logs the arrival and lets the cancel strategy reject the request. It
 * then posts a started event, runs the purge, and finally passes the request and the batch queue
 * to KeySelectionLogic. When the purge reports FAILED it is turned into a FailedPurgeException. A
 * RuntimeException raised during the purge posts a completed event with a count of 0 before it is
 * rethrown, so the started event still gets a matching completion on that path.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.google.common.eventbus.EventBus;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.error.exception.FailedPurgeException;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.CancelStrategy;
import com.lanritec.platform.indexer.infrastructure.processing.RequestHandler;
import com.lanritec.platform.indexer.internal.engine.processing.request.purge.PurgeLogic;
import com.lanritec.platform.indexer.internal.engine.processing.request.purge.PurgeLogicResponse;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.indexer.BulkIndexer;

import java.util.Objects;

import javax.inject.Inject;

/**
 * Handles entity index requests: purges previously indexed instances of the entity and
 * enqueues its keys for indexing.
 */
public class EntityIndexRequestHandler implements RequestHandler<EntityIndexRequest> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOG = new LogHelper(EntityIndexRequestHandler.class);

  /**
   * The queue to which KeySelectionLogic enqueues the key bulks.
   */
  private final QueueFacade batchQueue;
  private final KeySelectionLogic keySelectionLogic;
  private final EventBus eventBus;
  private final CancelStrategy cancelStrategy;
  private final PurgeLogic purgeLogic;

  /**
   * Creates the handler.
   *
   * @param batchQueue Batch queue facade
   * @param keySelectionLogic key selection logic
   * @param eventBus event bus
   * @param cancelStrategy cancel out of date jobs
   * @param purgeLogic purge logic
   */
  @Inject
  public EntityIndexRequestHandler(
      final @Indexing.Batch QueueFacade batchQueue,
      final KeySelectionLogic keySelectionLogic,
      final @Indexing EventBus eventBus,
      final @Indexing.EntityDequeue CancelStrategy cancelStrategy,
      final PurgeLogic purgeLogic) {
    // Only the queue and the key selection logic are null-checked at construction. The other three
    // fields would fail later, on first use.
    this.batchQueue = Objects.requireNonNull(batchQueue);
    this.keySelectionLogic = Objects.requireNonNull(keySelectionLogic);
    this.eventBus = eventBus;
    this.cancelStrategy = cancelStrategy;
    this.purgeLogic = purgeLogic;
  }

  @Override
  public Class<EntityIndexRequest> getRequestType() {
    // Names the request class this handler takes.
    return EntityIndexRequest.class;
  }

  @Override
  public void handle(final EntityIndexRequest request, final BulkIndexer bulkIndexer) {
    request.logArrival(LOG);
    // A rejected request returns before any event is posted or any data is purged.
    if (!cancelStrategy.accept(request)) {
      LOG.debug("[Indexer][Track: '%s'] Skipping processing entity %s with version %d. ",
          request.getTrackingId(), request.getIndexableEntity().getKey(),
          request.getTrackingEntityVersion());
      return;
    }
    // Posted before the purge so that the failure path below can pair it with a completed event.
    eventBus.post(new BulkGenerationStartedEvent(request.getIndexableEntity()));
    final IndexableEntity indexableEntity = request.getIndexableEntity();
    // The purge runs before indexing, so old instances are cleared before new keys are queued. A
    // purge exception means indexData is never reached.
    purgeData(request, indexableEntity);
    indexData(request);
  }

  private void purgeData(final EntityIndexRequest request,
                         final IndexableEntity indexableEntity) {
    try {
      final PurgeLogicResponse purgeResponse = purgeLogic.execute(indexableEntity);
      // A FAILED state does not throw by itself, so it is turned into an exception here. The
      // message joins the storage prefix, the entity name and the storage's error message, and the
      // request's tracking id is attached.
      if (PurgeLogicResponse.ExecutionState.FAILED == purgeResponse.getExecutionState()) {
        throw new FailedPurgeException(
            request.getIndexableEntity().getExternalStorageType().getPrefix()
            + " storage reported the following error while purging previously indexed instances of '"
            + indexableEntity.getEntityName() + "': " + purgeResponse.getErrorMessage())
            .setTrackingId(request.getTrackingId());
      }

    } catch (final RuntimeException rte) {
      // A count of 0 records that nothing was enqueued. Rethrowing leaves the caller to handle the
      // failure.
      eventBus.post(new BulkGenerationCompletedEvent(request.getIndexableEntity(), 0));
      throw rte;
    }
  }

  private void indexData(final EntityIndexRequest request) {
    final EntityIndexRequest entityRequest = request;
    // The key selection logic decides which keys go to the batch queue for this request.
    keySelectionLogic.indexKeys(entityRequest, batchQueue);
  }

}
