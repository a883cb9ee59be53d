package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.google.common.eventbus.Subscribe;
import com.lanritec.pegarules.priv.biindexing.IndexingProgress;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIndexingProgressFacade;

import javax.inject.Inject;

/**
 * Starts the indexing progress of an entity (a row with no errors, not canceled) when the bulks of
 * its re-index start to be generated; subscribed on the @Indexing event bus.
 */
public class BulkGenerationProgressRecorder {

  private final DatabaseIndexingProgressFacade progressFacade;

  @Inject
  public BulkGenerationProgressRecorder(DatabaseIndexingProgressFacade progressFacade) {
    this.progressFacade = progressFacade;
  }

  @Subscribe
  public void started(BulkGenerationStartedEvent event) {
    try {
      progressFacade.saveIndexingProgress(
          IndexingProgress.builder(event.getEntity().getGroupName(), event.getEntity().getEntityName()).build());
    } catch (DatabaseException e) {
      throw new PRRuntimeException(e);
    }
  }
}
