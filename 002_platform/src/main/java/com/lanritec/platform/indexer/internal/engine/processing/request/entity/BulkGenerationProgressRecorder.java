package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.google.common.eventbus.Subscribe;
import com.lanritec.pegarules.priv.biindexing.IndexingProgress;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIndexingProgressFacade;
import com.lanritec.platform.indexer.internal.engine.processing.status.IndexingProgressService;

import javax.inject.Inject;

/**
 * Starts the indexing progress of an entity (a row with no errors, not canceled) when the bulks of
 * its re-index start to be generated and it has none yet (a start's row keeps its total and its
 * cancel), and marks it completed with the count of instances enqueued when they are generated;
 * subscribed on the @Indexing event bus.
 */
public class BulkGenerationProgressRecorder {

  private final DatabaseIndexingProgressFacade progressFacade;
  private final IndexingProgressService progressService;

  @Inject
  public BulkGenerationProgressRecorder(DatabaseIndexingProgressFacade progressFacade, IndexingProgressService progressService) {
    this.progressFacade = progressFacade;
    this.progressService = progressService;
  }

  @Subscribe
  public void started(BulkGenerationStartedEvent event) {
    try {
      if (!progressFacade.getIndexingProgress(event.getEntity().getGroupName(), event.getEntity().getEntityName()).isPresent()) {
        progressFacade.saveIndexingProgress(
            IndexingProgress.builder(event.getEntity().getGroupName(), event.getEntity().getEntityName()).build());
      }
    } catch (DatabaseException e) {
      throw new PRRuntimeException(e);
    }
  }

  @Subscribe
  public void completed(BulkGenerationCompletedEvent event) {
    progressService.completeIndexingProgress(event.getEntity(), event.getEnqueuedCount());
  }
}
