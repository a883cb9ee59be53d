package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.internal.engine.error.ExceptionAggregator;

import javax.inject.Inject;

/**
 * Selects the keys of an entity's instances and enqueues them as bulks in the batch queue; the
 * failures of the generation end in one IndexerException.
 */
public class KeySelectionLogic {

  private final BulkGenerator bulkGenerator;

  @Inject
  public KeySelectionLogic(BulkGenerator bulkGenerator) {
    this.bulkGenerator = bulkGenerator;
  }

  public void indexKeys(EntityIndexRequest request, QueueFacade batchQueue) {
    ExceptionAggregator<IndexerException> failures = new ExceptionAggregator<>(exceptions ->
        new IndexerException("Failed to generate the bulks of entity '" + request.getIndexableEntity().getKey() + "'",
            exceptions.get(0)).setTrackingId(request.getTrackingId()));
    bulkGenerator.produceBulks(request, bulkGenerator.createEnqueuer(request, batchQueue), failures);
    failures.throwIfAny();
  }
}
