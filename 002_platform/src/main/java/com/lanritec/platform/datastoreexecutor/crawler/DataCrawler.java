/*
 * Turns one batch of parent case keys into archival metadata and a copier batch. crawl walks the
 * case type's hierarchy level by level to find sub cases, then walks its dependency tree to find
 * dependent instances, mapping each found key to its top-level parent case. It then writes the
 * metadata in a fixed order and, only when every write succeeds, queues the parents, sub cases and
 * dependents for copying. Class dependency records are written under one lock that all crawler
 * instances share.
 */
package com.lanritec.platform.datastoreexecutor.crawler;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.access.TableInformation;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.database.datastore.model.DataArchivalBatch;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.priv.database.sqlgen.NativeSQL;
import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.pegarules.priv.database.sqlgen.model.Filter;
import com.lanritec.pegarules.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.datastoreexecutor.archivebroker.internal.ArchiveQueueProcessor;
import com.lanritec.platform.datastoreexecutor.archivebroker.internal.SearchHelper;
import com.lanritec.platform.datastoreexecutor.copier.internal.DataArchivalHelper;
import com.lanritec.platform.datastoreexecutor.crawler.internal.CaseAssociationsProvider;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CaseDependency;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CaseHierarchy;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CrawlerBatch;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Crawls a batch of parent cases (already recorded in the archival metadata by the crawler
 * manager): finds their sub cases (the case type's hierarchy, linked by pxCoverInsKey) and the
 * instances that depend on them (pulse, attachments), records those and the history of the cases
 * in the metadata, records the classes the case type depends on, and puts the batch on the copier
 * queue. When recording fails, the parent cases are marked Archive-Failed and nothing is copied.
 */
public class DataCrawler {
  private static final LogHelper oLog = new LogHelper("datastoreexecutor.crawler.DataCrawler");
  /**
   * Static, so one lock covers every DataCrawler in the JVM, not just this instance.
   */
  private static final Object CLASS_DEPENDENCIES_LOCK = new Object();

  private final PRDataProviderForModules dataProvider;
  private final DataBroker dataBroker;
  private final ArchiverSettings archiverSettings;
  private final SearchHelper searchHelper;

  @Inject
  public DataCrawler(PRDataProviderForModules aDataProvider, DataBroker aDataBroker, ArchiverSettings aArchiverSettings,
      SearchHelper aSearchHelper) {
    dataProvider = aDataProvider;
    dataBroker = aDataBroker;
    archiverSettings = aArchiverSettings;
    searchHelper = aSearchHelper;
  }

  /** Crawls the batch of parent cases of the case type (aType names the kind of instances: CASE). */
  public void crawl(String aType, String aCaseType, CrawlerBatch aBatch) {
    CaseAssociationsProvider associations = new CaseAssociationsProvider(dataProvider);
    List<StringMap> cases = new ArrayList<>();
    Map<String, String> caseToRoot = new LinkedHashMap<>();
    // Parent cases are their own root and have no immediate parent; caseToRoot maps each key to
    // its top-level parent case and seeds the sub case search.
    for (String key : aBatch.getKeys()) {
      cases.add(instance(key, aCaseType, key, null));
      caseToRoot.put(key, key);
    }
    CaseHierarchy hierarchy = associations.getCaseHierarchy(aCaseType);
    List<StringMap> dependents = new ArrayList<>();
    Map<String, String> subCaseToRoot = new LinkedHashMap<>();
    // After this loop, dependents holds only sub case rows; dependency rows are added further
    // down.
    for (CaseHierarchy subCases : hierarchy.getSubCasesList()) {
      collectSubCases(subCases, caseToRoot, dependents, subCaseToRoot);
    }
    // Merged so that dependents are searched under parents and sub cases alike, each still mapped
    // to its top-level parent.
    caseToRoot.putAll(subCaseToRoot);
    // Snapshot of parents plus sub cases, taken before dependency rows are added, so the history
    // metadata below covers cases only.
    List<StringMap> caseInstances = new ArrayList<>(cases);
    caseInstances.addAll(dependents);
    CaseDependency caseDependencies = associations.getCaseDependencies(aCaseType);
    List<String> linkAttachments = new ArrayList<>();
    for (CaseDependency dependency : caseDependencies.getDependencies()) {
      collectDependents(dependency, caseToRoot, dependents, linkAttachments);
    }

    // Index name for each class in the hierarchy; a class without a configured index maps to null.
    Map<String, String> classesToSearchIndex = new HashMap<>();
    for (String className : hierarchy.getClassesInHierarchy()) {
      classesToSearchIndex.put(className, searchHelper.getSearchIndexName(className));
    }
    // Starts with the case type itself and is passed to the metadata inserts before
    // recordClassDependencies records it, since that call runs last in the chain.
    Set<String> objClassDependencies = new LinkedHashSet<>();
    objClassDependencies.add(aCaseType);
    Set<String> classesWithHistory = new LinkedHashSet<>();
    for (String className : hierarchy.getClassesInHierarchy()) {
      String historyClass = dataBroker.getHistoryClassName(className);
      // A class counts as having history only when its history class name is known and that class
      // is defined.
      if (historyClass != null && dataProvider.getClassMap().getDefOrNull(historyClass) != null) {
        classesWithHistory.add(className);
      }
    }
    int batchInsertSize = archiverSettings.getInsertBatchSize();
    boolean recorded;
    try {
      // Short-circuit chain: the first call that returns false skips all later ones; e.g. a failed
      // metadata insert means no history rows, no attachment updates and no class dependencies are
      // written.
      recorded = dataBroker.insertToMetaData(dependents, classesToSearchIndex, batchInsertSize, objClassDependencies)
          && dataBroker.insertMetadataWithHistoryClass(caseInstances, classesWithHistory, batchInsertSize, objClassDependencies)
          && dataBroker.updateStatusForSharedAttachments(linkAttachments)
          && dataBroker.updateStatusForExternalAttachments(linkAttachments)
          && recordClassDependencies(aCaseType, objClassDependencies, batchInsertSize);
    } catch (DatabaseException | RuntimeException e) {
      oLog.error("Crawling a batch of " + aCaseType + " failed", e);
      // Any exception is treated like a false result, so the parents are still marked failed
      // below.
      recorded = false;
    }
    try {
      if (!recorded) {
        // Only the batch's parent keys are marked, and the return keeps a partly recorded batch
        // off the copier queue.
        dataBroker.updateStatusToArchiveFailed(aBatch.getKeys());
        return;
      }
      List<StringMap> resolved = new ArrayList<>(cases);
      resolved.addAll(dependents);
      // The date label is the ISO local date without dashes, yyyyMMdd.
      DataArchivalBatch archivalBatch = DataArchivalHelper.get().getDataArchivalMetaDataFrmResolvedInsKeys(aCaseType, resolved,
          LocalDate.now().toString().replace("-", ""), dataProvider);
      ArchiveQueueProcessor.getInstance().addToCopierQueue(archivalBatch);
    } catch (DatabaseException e) {
      // A database error while marking failure or building the batch is only logged; the batch is
      // then neither queued nor retried here.
      oLog.error("Crawling a batch of " + aCaseType + " failed", e);
    }
  }

  private boolean recordClassDependencies(String aCaseType, Set<String> aClasses, int aBatchInsertSize) {
    // the crawler tasks of a run record them one at a time: each records only the classes not recorded yet
    synchronized (CLASS_DEPENDENCIES_LOCK) {
      return recordNewClassDependencies(aCaseType, aClasses, aBatchInsertSize);
    }
  }

  private boolean recordNewClassDependencies(String aCaseType, Set<String> aClasses, int aBatchInsertSize) {
    // Copied so the caller's set stays unchanged; e.g. classes {A, B} with A already recorded
    // insert only B.
    Set<String> newClasses = new LinkedHashSet<>(aClasses);
    for (StringMap known : dataBroker.getClassDependencies(aCaseType)) {
      newClasses.remove(known.getString("pyObjClass"));
    }
    return dataBroker.insertToClassDependency(new ArrayList<>(newClasses), aCaseType, aBatchInsertSize);
  }

  private static StringMap instance(String aKey, String aClass, String aRoot, String aImmediateParent) {
    // parentInsKey is the top-level parent case and immediateParentInsKey the direct parent, which
    // is null for a top-level case.
    StringMap row = new HashStringMap();
    row.putString("insKey", aKey);
    row.putString("insClass", aClass);
    row.putString("parentInsKey", aRoot);
    row.putString("immediateParentInsKey", aImmediateParent);
    return row;
  }

  /** The sub cases of the level's class whose cover is one of the parents, and theirs in turn. */
  private void collectSubCases(CaseHierarchy aLevel, Map<String, String> aParentToRoot, List<StringMap> aOut,
      Map<String, String> aFound) {
    // Only this level's finds become the parents of the next level, while aFound collects every
    // level.
    Map<String, String> found = new LinkedHashMap<>();
    for (StringMap row : children(aLevel.getCaseTypeClass(), "pxCoverInsKey", aParentToRoot.keySet())) {
      String key = row.getString("pzInsKey");
      // The child inherits its parent's root: P over S over T gives S and T the root P, with
      // immediate parents P and S.
      String root = aParentToRoot.get(row.getString("parentKey"));
      aOut.add(instance(key, aLevel.getCaseTypeClass(), root, row.getString("parentKey")));
      found.put(key, root);
    }
    aFound.putAll(found);
    for (CaseHierarchy subCases : aLevel.getSubCasesList()) {
      collectSubCases(subCases, found, aOut, aFound);
    }
  }

  /** The instances of the dependency's class that point at one of the parents, and theirs in turn. */
  private void collectDependents(CaseDependency aDependency, Map<String, String> aParentToRoot, List<StringMap> aOut,
      List<String> aLinkAttachments) {
    Map<String, String> found = new LinkedHashMap<>();
    for (StringMap row : children(aDependency.getClassName(), aDependency.getParentKeyProperty(), aParentToRoot.keySet())) {
      String key = row.getString("pzInsKey");
      String root = aParentToRoot.get(row.getString("parentKey"));
      aOut.add(instance(key, aDependency.getClassName(), root, row.getString("parentKey")));
      found.put(key, root);
      // Link-Attachment keys are gathered at any depth for the shared and external attachment
      // status updates.
      if ("Link-Attachment".equals(aDependency.getClassName())) {
        aLinkAttachments.add(key);
      }
    }
    // Nested dependencies are searched under this dependency's own finds, keeping the top-level
    // parent as the root.
    for (CaseDependency dependency : aDependency.getDependencies()) {
      collectDependents(dependency, found, aOut, aLinkAttachments);
    }
  }

  /**
   * The keys (pzInsKey) and parent keys (parentKey) of the class's instances whose property holds one
   * of the parent keys; none when the class has no table of its own or its table has no such column.
   */
  private List<StringMap> children(String aClassName, String aParentProperty, Set<String> aParentKeys) {
    TableInformation tableInfo = dataProvider.getTableInformation(aClassName);
    // Returning early when there are no parent keys skips a query with an empty IN list; a class
    // without its own table, or without the column, is skipped too.
    if (aParentKeys.isEmpty() || tableInfo == null || tableInfo.isExternal() || tableInfo.getColumn(aParentProperty) == null) {
      return new ArrayList<>();
    }
    INativeSQLBuilder query = dataProvider.getNativeSQLBuilder()
        .select(new ProjectionField[] {
            NativeSQL.field("child", "pzInsKey", "pzInsKey"),
            NativeSQL.field("child", aParentProperty, "parentKey") })
        .from(aClassName, "child")
        .where(new Filter[] {
            NativeSQL.filter("A", "child.pxObjClass", OperatorType.EQ, aClassName, true),
            NativeSQL.filter("B", "child." + aParentProperty, OperatorType.IN, aParentKeys.toArray(new String[0])) })
        .filterLogic("A AND B")
        .setMaxRecords(0);
    return dataProvider.executeNativeSQL(query);
  }
}
