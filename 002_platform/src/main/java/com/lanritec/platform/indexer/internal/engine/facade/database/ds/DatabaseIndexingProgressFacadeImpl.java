/*
 * Maps an entity's indexing progress to and from Log-Indexing-Progress rows keyed by group
 * (pzAppId) and entity name, while the SQL itself lives in the query executor. Reading rebuilds
 * only the error categories and the canceled flag. Saving writes those two plus the current
 * timestamp. Updates go straight to the executor with the set of fields to change.
 */
package com.lanritec.platform.indexer.internal.engine.facade.database.ds;

import com.lanritec.pegarules.priv.biindexing.ErrorCategory;
import com.lanritec.pegarules.priv.biindexing.IndexingProgress;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIndexingProgressFacade;
import com.lanritec.platform.indexer.engine.facade.database.IndexingProgressUpdateType;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * The indexing progress of the entities as Log-Indexing-Progress rows, through the query executor.
 */
public class DatabaseIndexingProgressFacadeImpl implements DatabaseIndexingProgressFacade {

  private final IndexingProgressDatabaseQueryExecutor executor;

  @Inject
  public DatabaseIndexingProgressFacadeImpl(IndexingProgressDatabaseQueryExecutor executor) {
    this.executor = executor;
  }

  @Override
  public Optional<IndexingProgress> getIndexingProgress(String groupName, String entityName) {
    StringMap row = executor.getIndexingProgress(groupName, entityName);
    // No row means no progress was ever recorded, and the caller gets an empty Optional.
    if (null == row) {
      return Optional.empty();
    }
    String errors = row.getString("pyerrorcategories");
    IndexingProgress progress = IndexingProgress.builder(groupName, entityName)
        .addErrors(null == errors || errors.isEmpty() ? new ErrorCategory[0]
            : Arrays.stream(errors.split(",")).map(ErrorCategory::valueOf).toArray(ErrorCategory[]::new))
        .build();
    // Only the exact string "true" counts as canceled, which is what Boolean.toString writes on
    // save.
    return Optional.of("true".equals(row.getString("pycanceled")) ? IndexingProgress.canceledFrom(progress).build() : progress);
  }

  @Override
  public void saveIndexingProgress(IndexingProgress progress) throws DatabaseException {
    ClipboardPage page = ThreadContainer.get().createPage("Log-Indexing-Progress", null);
    page.putString("pzAppId", progress.getGroupName());
    page.putString("pzEntityName", progress.getEntityName());
    // An empty error set is stored as an empty string, which reading turns back into no
    // categories.
    page.putString("pyErrorCategories", progress.getErrors().stream().map(Enum::name).collect(Collectors.joining(",")));
    page.putString("pyCanceled", Boolean.toString(progress.isCanceled()));
    page.putString("pxUpdateDateTime", ThreadContainer.get().getDateTimeUtils().getCurrentTimeStamp());
    executor.saveIndexingProgress(page);
  }

  @Override
  public void updateIndexingProgress(IndexingProgress progress, Set<IndexingProgressUpdateType> whatToUpdate)
      throws DatabaseException {
    executor.updateIndexingProgress(progress, whatToUpdate);
  }
}
