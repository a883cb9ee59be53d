package com.lanritec.platform.indexer.engine.dispatcher;

import com.lanritec.pegarules.search.external.dispatcher.DispatchedChange;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Optional;

/**
 * Finds the indexable entity a change of an instance belongs to, where the data model alone does
 * not.
 */
public interface CustomEntityFinder {

  Optional<IndexableEntity> locate(DispatchedChange change, ExternalStorageService storage);
}
