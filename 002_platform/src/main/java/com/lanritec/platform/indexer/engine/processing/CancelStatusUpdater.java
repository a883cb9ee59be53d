package com.lanritec.platform.indexer.engine.processing;

import com.lanritec.platform.indexer.engine.model.IndexableEntity;

/**
 * Records that the indexing of an entity was canceled.
 */
public interface CancelStatusUpdater {

  void saveCancelStatus(IndexableEntity entity);
}
