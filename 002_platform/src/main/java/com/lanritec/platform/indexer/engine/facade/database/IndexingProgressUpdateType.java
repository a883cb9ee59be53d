package com.lanritec.platform.indexer.engine.facade.database;

import com.lanritec.pegarules.priv.biindexing.IndexingProgress;
import com.lanritec.platform.indexer.internal.engine.facade.database.ds.IndexingProgressUpdateQueryBuilder;

/**
 * What an update of an indexing progress row changes: each type adds its part to the update.
 */
public enum IndexingProgressUpdateType {

  /** Adds the progress's error categories to the row's. */
  ERROR_MSG {
    @Override
    public void accept(IndexingProgressUpdateQueryBuilder builder, IndexingProgress progress) {
      builder.addErrors(progress.getErrors());
    }
  };

  public abstract void accept(IndexingProgressUpdateQueryBuilder builder, IndexingProgress progress);
}
