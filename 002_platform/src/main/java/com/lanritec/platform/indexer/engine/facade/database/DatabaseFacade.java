package com.lanritec.platform.indexer.engine.facade.database;

import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.search.indexer.IndexContent;

import java.util.List;

/**
 * The indexer's reads of the instances of indexable entities.
 */
public interface DatabaseFacade {

  /** The keys of the class's instances, in bulks of at most the given size. */
  DatabaseIterator<KeyCollection> fetchKeysInBulk(IndexableEntity entity, String className, int maxBulkSize)
      throws DatabaseException;

  /** The instances of the class with the given keys, each as the content to index for the entity. */
  DatabaseIterator<IndexContent> fetchInstancesKeys(IndexableEntity entity, String className, List<String> keys)
      throws DatabaseException;
}
