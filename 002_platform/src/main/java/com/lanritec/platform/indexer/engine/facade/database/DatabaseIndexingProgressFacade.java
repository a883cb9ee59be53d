/*
 * Reads, saves and partly updates an entity's indexing progress row, found by group and entity
 * name.
 */
package com.lanritec.platform.indexer.engine.facade.database;

import com.lanritec.pegarules.priv.biindexing.IndexingProgress;
import com.lanritec.pegarules.pub.database.DatabaseException;

import java.util.Optional;
import java.util.Set;

/**
 * The indexing progress of the entities (Log-Indexing-Progress).
 */
public interface DatabaseIndexingProgressFacade {

  Optional<IndexingProgress> getIndexingProgress(String groupName, String entityName) throws DatabaseException;

  void saveIndexingProgress(IndexingProgress progress) throws DatabaseException;

  /**
   * Each type in the set adds its own part to the update; ERROR_MSG adds the progress's error
   * categories.
   */
  void updateIndexingProgress(IndexingProgress progress, Set<IndexingProgressUpdateType> whatToUpdate)
      throws DatabaseException;
}
