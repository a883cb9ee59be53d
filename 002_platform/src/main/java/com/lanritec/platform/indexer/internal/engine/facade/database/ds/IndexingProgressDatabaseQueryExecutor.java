/*
 * Stores, updates, reads and deletes Log-Indexing-Progress rows, keyed by an application or group
 * id and an entity name. New rows go through EngineDatabase.save. Updates are rendered as raw SQL
 * against the cached physical table name and run with executeRDB. Reads and deletes are built with
 * the native SQL builder, with security switched off, and run through the data provider. The
 * thread and the engine database come from suppliers on every call rather than being fixed at
 * construction.
 */
package com.lanritec.platform.indexer.internal.engine.facade.database.ds;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.access.EngineDatabase;
import com.lanritec.pegarules.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.biindexing.IndexingProgress;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.priv.database.sqlgen.NativeSQL;
import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.database.RuleSaveNotSupportedException;
import com.lanritec.pegarules.pub.util.DateTimeUtils;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.engine.facade.database.IndexingProgressUpdateType;
import com.lanritec.platform.indexer.internal.infrastructure.facade.LowLevelDatabaseAccess;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

public class IndexingProgressDatabaseQueryExecutor {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(IndexingProgressDatabaseQueryExecutor.class);

  private static final String TABLE_PREFIX = "IP";

  private final Supplier<PRThread> threadSupplier;
  private final PRDataProviderForModules dataProvider;
  private final Supplier<EngineDatabase> engineDatabaseSupplier;
  /**
   * Volatile so the double-checked lazy initialization in retrieveFullIndexingProcessTableName
   * publishes the name safely to other threads.
   */
  private volatile String fullTableName;

  @Inject
  public IndexingProgressDatabaseQueryExecutor(PRDataProviderForModules dataProvider) throws DatabaseException {
    this(dataProvider, ThreadContainer::get);
  }

  @VisibleForTesting
  public IndexingProgressDatabaseQueryExecutor(PRDataProviderForModules dataProvider, Supplier<PRThread> threadSupplier) throws DatabaseException {
    // The default supplier builds a new LowLevelDatabaseAccess on each call, using the thread that
    // is current at that moment.
    this(dataProvider, threadSupplier, () -> new LowLevelDatabaseAccess(dataProvider, threadSupplier.get()).getEngineDb());
  }

  @VisibleForTesting
  public IndexingProgressDatabaseQueryExecutor(PRDataProviderForModules dataProvider, Supplier<PRThread> threadSupplier, Supplier<EngineDatabase> engineDatabaseSupplier) throws DatabaseException {
    this.threadSupplier = Objects.requireNonNull(threadSupplier);
    this.dataProvider = Objects.requireNonNull(dataProvider);
    this.engineDatabaseSupplier = Objects.requireNonNull(engineDatabaseSupplier);
  }

  /**
   * Saves indexing progress clipboard page using EngineDatabase.save method.
   *
   * @param clipboardPage clipboard page with indexing progress object
   */
  public void saveIndexingProgress(ClipboardPage clipboardPage) throws DatabaseException {
    if (oLog.isTraceEnabled()) {
      oLog.trace("[Indexer][Status] Saving initial indexing progress for '%s:%s'", new Object[]{clipboardPage.getString("pzAppId"), clipboardPage.getString("pzEntityName")});
    }
    engineDatabaseSupplier.get().save(clipboardPage, false, false);
  }

  /**
   * Updates indexing progress with given update parameters. Api caller has to pass at least one parameter to update.
   * The update is done using a native query and EngineDatabase.executeRDB method.
   *
   * @param progress     indexing progress object originating from model module
   * @param whatToUpdate update strategy to specify which fields should be updated and how
   */
  public void updateIndexingProgress(IndexingProgress progress, Set<IndexingProgressUpdateType> whatToUpdate) throws DatabaseException {
    DateTimeUtils dateTimeUtils = threadSupplier.get().getDateTimeUtils();
    IndexingProgressUpdateQueryBuilder queryBuilder = new IndexingProgressUpdateQueryBuilder(dateTimeUtils, dataProvider.getDatabaseType());
    // This check runs after the builder is created but before any update type is applied or any
    // query executed.
    Preconditions.checkArgument(!whatToUpdate.isEmpty(), "whatToUpdate set cannot be empty.");
    whatToUpdate.forEach(updateType -> updateType.accept(queryBuilder, progress));
    executeSqlQuery(queryBuilder.build(progress.getGroupName(), progress.getEntityName(), retrieveFullIndexingProcessTableName()));
  }


  /**
   * Retrieve indexing progress using a native SQL query on Log-Indexing-Progress.
   */
  public StringMap getIndexingProgress(String appId, String entityName) {
    INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder())
      .setSecurityEnabled(false)
      .select()
      .from("Log-Indexing-Progress", TABLE_PREFIX)
      .where(
        NativeSQL.filter("A", TABLE_PREFIX + ".pzAppId", OperatorType.EQ, appId, true),
        NativeSQL.filter("B", TABLE_PREFIX + ".pzEntityName", OperatorType.EQ, entityName, true))
      .filterLogic("A AND B");
    List<StringMap> results = dataProvider.executeNativeSQL(queryBuilder, threadSupplier.get());
    return CollectionUtils.isNotEmpty(results) ? results.get(0) : null;
  }

  /**
   * Uses INativeSqlBuilder to construct SQL query:
   *    Delete from Log-Indexing-Progress IP
   *    Where IP.pzAppId = 'id'
   *    And IP.pzEntityName = 'name'
   * and executes it via the data provider. Returns Optional of deleted indexing progress.
   * @param appId - identifier of application, where is entity located
   * @param entityName - name of the entity
   * @return Optional of deleted indexing progress, an Optional#empty in case no deletion has occurred.
   */
  public Optional<StringMap> deleteIndexingProgress(String appId, String entityName) {
    INativeSQLBuilder deleteIndexingProgressSQLBuilder;
    try {
      deleteIndexingProgressSQLBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder())
                                                     .setSecurityEnabled(false)
                                                     .deleteFromClass("Log-Indexing-Progress", TABLE_PREFIX)
                                                     .where(NativeSQL.filter("A", TABLE_PREFIX + ".pzAppId", OperatorType.EQ, appId, true),
                                                            NativeSQL.filter("B", TABLE_PREFIX + ".pzEntityName", OperatorType.EQ, entityName, true))
                                                     .filterLogic("A AND B");
    } catch (RuleSaveNotSupportedException e) {
      String message = String.format("Cannot delete indexing progress for appId [%s], entityName [%s]", appId, entityName);
      throw new IndexerException(message, e);
    }
    List<StringMap> results = dataProvider.executeNativeSQL(deleteIndexingProgressSQLBuilder, threadSupplier.get());
    return CollectionUtils.isNotEmpty(results) ? Optional.ofNullable(results.get(0)) : Optional.empty();
  }

  /**
   * Runs the update on a temporary Code-Pega-List page whose pyObjClass names the progress class.
   * The changed-row count is only traced and not returned, so an update that matches no row raises
   * no error.
   */
  private void executeSqlQuery(String query) throws DatabaseException {
    EngineDatabase engineDatabase = engineDatabaseSupplier.get();
    ClipboardPage listPage = engineDatabase.getThread().createPage("Code-Pega-List", null);
    listPage.putString("pyObjClass", "Log-Indexing-Progress");
    int changes = engineDatabase.executeRDB(query, listPage);
    if (oLog.isTraceEnabled()) {
      oLog.trace("[Indexer][Status] Indexing progress update: changed rows = %d | query = '%s'", new Object[]{changes, query});
    }
  }

  @VisibleForTesting
  String retrieveFullIndexingProcessTableName() throws DatabaseException {
    if (null == fullTableName) {
      synchronized (this) {
        if (null == fullTableName) {
          String tableName = dataProvider.getClassMap().getDef("Log-Indexing-Progress").getTable().getTableName();
          String indexingProgressTableSchemaName = dataProvider.getClassMap().getDef("Log-Indexing-Progress").getBaseClass().getSchemaName();
          if (!Strings.isNullOrEmpty(indexingProgressTableSchemaName)) {
            tableName = indexingProgressTableSchemaName + "." + tableName;
          }
          fullTableName = tableName;
        }
      }
    }
    return fullTableName;
  }

}
