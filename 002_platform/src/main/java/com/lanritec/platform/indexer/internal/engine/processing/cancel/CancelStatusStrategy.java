/*
 * Looks up the entity's stored indexing progress by group and entity name on every call and
 * accepts the request unless that progress is marked canceled.
 */
package com.lanritec.platform.indexer.internal.engine.processing.cancel;

import com.lanritec.pegarules.priv.biindexing.IndexingProgress;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIndexingProgressFacade;
import com.lanritec.platform.indexer.engine.processing.CancelStrategy;
import com.lanritec.platform.indexer.engine.processing.IndexRequest;

import javax.inject.Inject;

/**
 * Rejects the requests of an entity whose indexing progress is canceled.
 */
public class CancelStatusStrategy implements CancelStrategy {

  private final DatabaseIndexingProgressFacade progressFacade;

  @Inject
  public CancelStatusStrategy(DatabaseIndexingProgressFacade progressFacade) {
    this.progressFacade = progressFacade;
  }

  @Override
  public boolean accept(IndexRequest request) {
    try {
      // No progress row maps to false and is accepted; only a present, canceled row rejects the
      // request.
      return !progressFacade.getIndexingProgress(request.getIndexableEntity().getGroupName(),
          request.getIndexableEntity().getEntityName()).map(IndexingProgress::isCanceled).orElse(false);
    } catch (DatabaseException e) {
      // accept declares no checked exception, so a failed read fails the request instead of
      // guessing an answer.
      throw new PRRuntimeException(e);
    }
  }
}
