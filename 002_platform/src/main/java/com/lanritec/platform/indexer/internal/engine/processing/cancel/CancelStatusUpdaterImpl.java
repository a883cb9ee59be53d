/*
 * Marks the indexing progress of one entity as canceled in the database. saveCancelStatus looks up
 * the progress record by the entity's group and entity name. When a record exists, it derives a
 * new one through IndexingProgress.canceledFrom and saves it through the same facade. An entity
 * with no stored progress is left untouched.
 */
package com.lanritec.platform.indexer.internal.engine.processing.cancel;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.biindexing.IndexingProgress;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIndexingProgressFacade;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.CancelStatusUpdater;

import java.util.Optional;

import javax.inject.Inject;

public class CancelStatusUpdaterImpl implements CancelStatusUpdater {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final static LogHelper logger = new LogHelper(CancelStatusUpdaterImpl.class);

    private final DatabaseIndexingProgressFacade databaseIndexingProgressFacade;

    @Inject
    public CancelStatusUpdaterImpl(DatabaseIndexingProgressFacade databaseIndexingProgressFacade) {
        this.databaseIndexingProgressFacade = databaseIndexingProgressFacade;
    }

    @Override
    public void saveCancelStatus(IndexableEntity entity) {
        try {
            Optional<IndexingProgress> indexingProgress = databaseIndexingProgressFacade.getIndexingProgress(entity.getGroupName(), entity.getEntityName());

            // No record means nothing has been tracked for this entity, so the call returns
            // without writing.
            if (indexingProgress.isPresent()) {
                updateCancelStatus(indexingProgress.get());
            }


        } catch (DatabaseException e) {
            // Failures from both the lookup and the save land here. The error is logged with the
            // entity name and rethrown unchecked, so callers need not declare DatabaseException.
            logger.error("[Indexer][CancelStatusUpdater] Cannot save cancel status into DB for entity %s." , entity.getEntityName());
            throw new PRRuntimeException(e);
        }
    }

    private void updateCancelStatus(IndexingProgress indexingProgress) throws DatabaseException {
        indexingProgress = IndexingProgress.canceledFrom(indexingProgress).build();
        databaseIndexingProgressFacade.saveIndexingProgress(indexingProgress);
    }


}
