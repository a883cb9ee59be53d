/*
 * Records an error category for one indexable entity in the database indexing progress. save
 * builds an IndexingProgress keyed by the entity's group name and entity name that holds only the
 * given category. It then asks the progress facade to update the error message part alone, and
 * turns a database failure into an unchecked exception.
 */
package com.lanritec.platform.indexer.internal.engine.error;

import com.google.common.collect.ImmutableSet;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.biindexing.ErrorCategory;
import com.lanritec.pegarules.priv.biindexing.IndexingProgress;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIndexingProgressFacade;
import com.lanritec.platform.indexer.engine.facade.database.IndexingProgressUpdateType;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

import javax.inject.Inject;

/**
 * General saver of problems that occurred during indexer processing.
 */
public class ErrorCategorySaver {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Facade that performs the write; it is set once at construction and is the only collaborator
     * of save.
     */
    private final DatabaseIndexingProgressFacade databaseIndexingProgressFacade;

    @Inject
    public ErrorCategorySaver(DatabaseIndexingProgressFacade databaseIndexingProgressFacade) {
        this.databaseIndexingProgressFacade = databaseIndexingProgressFacade;
    }

    public void save(ErrorCategory errorCategory, IndexableEntity indexableEntity) {
        IndexingProgress indexingProgress = IndexingProgress.builder(indexableEntity.getGroupName(), indexableEntity.getEntityName())
                .addErrors(errorCategory)
                .build();
        try {
            // Passing a set with only ERROR_MSG limits the requested update to the error message;
            // no other update type is requested for the entity.
            databaseIndexingProgressFacade.updateIndexingProgress(indexingProgress, ImmutableSet.of(IndexingProgressUpdateType.ERROR_MSG));
        } catch (DatabaseException e) {
            // A DatabaseException is rethrown as an unchecked PRRuntimeException that names the
            // category and the entity key and keeps the original as its cause, so callers of save
            // need no checked handling.
            throw new PRRuntimeException("Unable to save the error category '" + errorCategory +  "' for indexable entity '" + indexableEntity.getKey() + "' in the database.", e);
        }
    }
}
