package com.lanritec.platform.indexer.internal.engine.processing.request.purge;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.internal.engine.facade.database.EntityIndexNames;
import com.lanritec.stubs.search.SearchIndexes;

/**
 * Removes the previously indexed instances of an entity (the documents of its class in its index).
 */
public class PurgeLogic {

  private static final LogHelper oLog = new LogHelper(PurgeLogic.class);

  public PurgeLogicResponse execute(IndexableEntity entity) {
    String index = EntityIndexNames.indexOf(entity);
    try {
      SearchIndexes indexes = SearchIndexes.get();
      long deleted = indexes.exists(index) ? indexes.deleteByClass(index, entity.getDbClassName()) : 0;
      oLog.debug("[Indexer] Purged %d instances of '%s' from index '%s'", deleted, entity.getKey(), index);
      return PurgeLogicResponse.success();
    } catch (RuntimeException e) {
      return PurgeLogicResponse.failed(String.valueOf(e.getMessage()));
    }
  }
}
