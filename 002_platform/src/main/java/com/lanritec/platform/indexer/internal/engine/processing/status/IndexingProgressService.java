package com.lanritec.platform.indexer.internal.engine.processing.status;

import com.lanritec.pegarules.priv.biindexing.EntityStatusInfo;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.internal.engine.facade.database.ds.IndexingProgressDatabaseQueryExecutor;

import java.time.Clock;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * The indexing progress of entities in their Log-Indexing-Progress rows: a batch indexing that
 * starts writes its row (in progress, the instances to index, the start time), the generation of its
 * bulks completes it, a purge deletes it, and the status of an entity is read from it (canceled once
 * a cancel marked it, with the error categories recorded for it).
 */
public class IndexingProgressService {

  private static final String CLASS = "Log-Indexing-Progress";

  private final IndexingProgressDatabaseQueryExecutor executor;
  private final Supplier<PRThread> threadSupplier;
  private final Clock clock;

  @Inject
  public IndexingProgressService(IndexingProgressDatabaseQueryExecutor aExecutor, Supplier<PRThread> aThreadSupplier, Clock aClock) {
    executor = aExecutor;
    threadSupplier = aThreadSupplier;
    clock = aClock;
  }

  /**
   * The status of the entity of the group (application or deployment); not started when it has no
   * row. Whether it was canceled and its error categories are the row's columns (updated in place);
   * the state and counts of its start are the row's page.
   */
  public EntityStatusInfo getIndexingProgress(String appId, String entityName) {
    StringMap columns = executor.getIndexingProgress(appId, entityName);
    if (null == columns) {
      return new EntityStatusInfo(entityName, EntityStatusInfo.NOT_STARTED, new EntityStatusInfo.Progress(0, 0, 0), Collections.emptyList());
    }
    ClipboardPage row = open(appId, entityName);
    String state = null == row ? "" : row.getString("pyStatus");
    String status = "true".equals(columns.getString("pycanceled")) ? EntityStatusInfo.CANCELED
        : state.isEmpty() ? EntityStatusInfo.IN_PROGRESS : state;
    String errors = columns.getString("pyerrorcategories");
    List<String> categories = null == errors || errors.isEmpty() ? Collections.emptyList() : Arrays.asList(errors.split(","));
    EntityStatusInfo.Progress progress = null == row ? new EntityStatusInfo.Progress(0, 0, 0)
        : new EntityStatusInfo.Progress(number(row, "pyProcessedCount"), number(row, "pyTotalCount"), number(row, "pyStartTime"));
    return new EntityStatusInfo(entityName, status, progress, categories);
  }

  /** Records the start of the entity's batch indexing of the count of instances (its row anew). */
  public void startIndexingProgress(IndexableEntity aEntity, long aTotal) {
    ClipboardPage page = threadSupplier.get().createPage(CLASS, null);
    page.putString("pzAppId", aEntity.getGroupName());
    page.putString("pzEntityName", aEntity.getEntityName());
    page.putString("pyStatus", EntityStatusInfo.IN_PROGRESS);
    page.putString("pyTotalCount", Long.toString(aTotal));
    page.putString("pyProcessedCount", "0");
    page.putString("pyStartTime", Long.toString(clock.millis()));
    page.putString("pyCanceled", "false");
    page.putString("pyErrorCategories", "");
    page.putString("pxUpdateDateTime", threadSupplier.get().getDateTimeUtils().getCurrentTimeStamp());
    try {
      executor.saveIndexingProgress(page);
    } catch (DatabaseException e) {
      throw new PRRuntimeException(e);
    }
  }

  /**
   * Marks the entity's progress completed with the count of instances its run enqueued; its total, its
   * cancel and its error categories (the row's columns) stay.
   */
  public void completeIndexingProgress(IndexableEntity aEntity, long aCount) {
    ClipboardPage row = open(aEntity.getGroupName(), aEntity.getEntityName());
    if (null == row) {
      return;
    }
    StringMap columns = executor.getIndexingProgress(aEntity.getGroupName(), aEntity.getEntityName());
    if (null != columns) {
      row.putString("pyCanceled", columns.getString("pycanceled"));
      row.putString("pyErrorCategories", columns.getString("pyerrorcategories"));
    }
    row.putString("pyStatus", EntityStatusInfo.COMPLETED);
    row.putString("pyProcessedCount", Long.toString(aCount));
    row.putString("pxUpdateDateTime", threadSupplier.get().getDateTimeUtils().getCurrentTimeStamp());
    try {
      executor.saveIndexingProgress(row);
    } catch (DatabaseException e) {
      throw new PRRuntimeException(e);
    }
  }

  /** Forgets the entity's progress (its indexed data was purged). */
  public void deleteIndexingProgress(IndexableEntity aEntity) {
    executor.deleteIndexingProgress(aEntity.getGroupName(), aEntity.getEntityName());
  }

  private ClipboardPage open(String appId, String entityName) {
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", CLASS);
    keys.putString("pzAppId", appId);
    keys.putString("pzEntityName", entityName);
    try {
      return threadSupplier.get().getDatabase().open(keys, false);
    } catch (DatabaseException e) {
      throw new PRRuntimeException(e);
    }
  }

  private static long number(ClipboardPage aRow, String aProperty) {
    String value = aRow.getString(aProperty);
    return value.isEmpty() ? 0 : Long.parseLong(value);
  }
}
