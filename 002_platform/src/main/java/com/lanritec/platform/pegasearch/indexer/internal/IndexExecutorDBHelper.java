/*
 * Reads, counts and classifies the database instances that the full-text search indexer feeds into
 * its indexes, and helps it send notification mail about re-index runs. Index-to-class mapping
 * comes from a native SQL join of class rules with their ancestor rows, filtered by custom search
 * property pages; candidates and single instances are read through list specifications or direct
 * opens on the thread's database. Schema probes through hasColumn decide which columns, tenant
 * filters and sorts each query may use. In a multi-tenant system, tenant qualification is switched
 * off and tenant values are added explicitly; for external tables the requestor's tenant name is
 * set and reset around the read.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.access.BasicListSpecification;
import com.lanritec.pegarules.data.external.access.DatabaseTableKey;
import com.lanritec.pegarules.data.external.access.EngineDatabase;
import com.lanritec.pegarules.data.external.access.EngineDatabaseTable;
import com.lanritec.pegarules.data.external.access.SortOrder;
import com.lanritec.pegarules.data.external.access.TableInformation;
import com.lanritec.pegarules.data.external.dictionary.EngineClassDefinition;
import com.lanritec.pegarules.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.pegarules.exec.external.util.TenantIdentifier;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.ResultIteratorResultPackager;
import com.lanritec.pegarules.priv.database.ResultPageIterator;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.priv.database.sqlgen.NativeSQL;
import com.lanritec.pegarules.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.JoinType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.pegarules.priv.database.sqlgen.model.Filter;
import com.lanritec.pegarules.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.pegarules.priv.search.nextgen.IndexMode;
import com.lanritec.pegarules.priv.search.nextgen.IndexRequestStatus;
import com.lanritec.pegarules.priv.search.nextgen.QueueProvider;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.BadClassDefinitionException;
import com.lanritec.pegarules.pub.database.ClassDefinition;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.PRDateFormat;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.mgmt.util.ITenantInformation;
import com.lanritec.platform.pegasearch.indexadmin.internal.IndexAdminUtils;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.dao.LogClusterTableDAO;
import com.lanritec.platform.pegasearch.internal.util.NotificationsMail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.inject.Inject;

public class IndexExecutorDBHelper
{
  /**
   * Registers the module version string once, when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Shared package-visible logger; most failures in this class are logged through warnForced and
   * not rethrown.
   */
  static final LogHelper oLog =
      new LogHelper("PegaSearch.Indexer.IndexExecutorDBHelper");

  private PRDataProviderForModules dataProvider;

  private PRSessionProviderForModules sessionProvider;

  private FTSSettings ftsSettings;

  private FTSDataModelCacheImpl dataCache;

  private IndexMetadataCache indexMetadataCache;


  /**
   * All collaborators come from injection; none are replaced after construction.
   */
  @Inject
  public IndexExecutorDBHelper(PRDataProviderForModules dataProvider,
      PRSessionProviderForModules sessionProvider, FTSDataModelCacheImpl dataCache, FTSSettings ftsSettings, IndexMetadataCache indexMetadataCache)
  {
    this.dataProvider = dataProvider;
    this.sessionProvider = sessionProvider;
    this.dataCache = dataCache;
    this.ftsSettings = ftsSettings;
    this.indexMetadataCache = indexMetadataCache;
  }

  /**
   * Returns an unclosed packager over every instance of exactly this class, or null when the class
   * cannot be listed or the query fails.
   */
  public ResultIteratorResultPackager getCandidatesForInternal(
      PegaIndexerImpl.InstanceType instanceType, boolean isMT, PRThread thread)
  {
    EngineDatabase db = (EngineDatabase) thread.getDatabase();

    BasicListSpecification spec = null;
    try
    {
      // A class that cannot back a list specification is skipped with a warning, and the caller
      // receives null.
      spec = this.dataProvider.ctorBasicListSpecification(instanceType.className,
          null, false, false, db);
    }
    catch (BadClassDefinitionException ce)
    {
      oLog.warnForced("Invalid class specified: " + instanceType.className, ce);
      return null;
    }

    // Rule classes are fetched with their ruleset and sorted by key, work classes are sorted
    // newest first, and other classes get their key properties as extra output columns.
    EngineClassDefinition.I classDef = this.dataProvider.getClass(instanceType.className);
    boolean isRule = classDef.isRule();
    boolean isWork = classDef.isWork();

    // A failed column probe is only logged, so the column is treated as absent and left out of the
    // output and the sort.
    boolean haspxUpdateDateTimeColumn = false;
    try
    {
      haspxUpdateDateTimeColumn = hasColumn("pxUpdateDateTime",
          instanceType.className, thread);
    }
    catch (com.lanritec.pegarules.pub.database.DatabaseException e)
    {
      oLog.warnForced("Exception while tring to find if table has pxupdateDateTime column for class "
          + instanceType.className, e);
    }

    // Tenant qualification is switched off so rows of every tenant can be read, and the tenant id
    // is fetched so each row still carries its tenant.
    if (isMT)
    {
      spec.disableTenantQualifier();
      spec.fetchTenantId();
    }

    // The three identity columns are always requested; the optional ones are appended only when
    // the table has them, because asking for a missing column would break the query.
    List<String> properties = new ArrayList();

    properties.add("pzInsKey");
    properties.add("pxInsName");
    properties.add("pxObjClass");

    if (haspxUpdateDateTimeColumn)
    {
      properties.add("pxUpdateDateTime");
    }

    try
    {
      if (hasColumn("pyIsSeeded", instanceType.className, thread))
      {
        properties.add("pyIsSeeded");
      }
    }
    catch (com.lanritec.pegarules.pub.database.DatabaseException e)
    {
      oLog.warnForced("Exception while tring to find if table has pyIsSeeded column for class "
          + instanceType.className, e);
    }

    // For example, a rule class adds pyRuleSet, while a data class keyed on pyID would add pyID
    // instead.
    if (isRule)
    {
      properties.add("pyRuleSet");
    }
    else
    {
      for (String key : classDef.getKeyPropertyList())
      {
        properties.add(key);
      }
    }

    spec.setOutputProperties(properties.toArray(new String[0]));
    // Fetch size comes from the search settings, and large-result optimization is requested
    // because a class can hold many rows.
    spec.setFetchSize(this.ftsSettings.getFetchSizeForIndexing());
    spec.setOptimizeForLargeResults(true);

    ResultIteratorResultPackager packager = null;
    try
    {
      // The exact class match keeps other classes that share the same table out of this class's
      // candidates.
      spec.addEqualsCondition("pxObjClass", instanceType.className);
      // The tenant filter applies only for a real tenant: a null id or the "shared" id lists all
      // tenants' rows, and so does a table without pzTenantId.
      if ((isMT) && (instanceType.tenantId != null)
          && (!"shared".equals(instanceType.tenantId)))
      {
        if (hasColumn("pzTenantId", instanceType.className, thread))
        {
          spec.addEqualsCondition("pzTenantId", instanceType.tenantId);
        }
      }
      if (isRule)
      {
        spec.addSort("pzInsKey", SortOrder.Direction.ASCENDING);
      }
      // The descending update-time sort applies only when the column exists; without it, work rows
      // come back unsorted.
      if ((isWork) && (haspxUpdateDateTimeColumn))
      {
        spec.addSort("pxUpdateDateTime", SortOrder.Direction.DESCENDING);
      }
      packager = spec.getResultIteratorPackager();
      db.list(spec, packager);
    }
    catch (com.lanritec.pegarules.pub.database.DatabaseException de)
    {
      oLog.warnForced("Instance retrieval failed for class: "
          + instanceType.className, de);
      // Any list failure yields null, matching the invalid-class path above.
      packager = null;
    }

    return packager;
  }

  /**
   * External-table counterpart of getCandidatesForInternal; all columns are fetched and no class
   * filter is added, while a failed list is rethrown as a PRRuntimeException.
   */
  public ResultIteratorResultPackager getCandidatesForExternal(
      PegaIndexerImpl.InstanceType instanceType, boolean isMT, PRThread thread)
  {
    EngineDatabase db = (EngineDatabase) thread.getDatabase();

    BasicListSpecification spec = null;
    try
    {
      spec = this.dataProvider.ctorBasicListSpecification(instanceType.className,
          null, false, false, db);
    }
    catch (BadClassDefinitionException ce)
    {
      oLog.warnForced(
          "Invalid external class specified [%s], Skipping... ", new Object[] {
              instanceType.className, ce });
      return null;
    }

    // Unlike the internal variant, the tenant id is not requested as a fetched column here.
    if (isMT)
    {
      spec.disableTenantQualifier();
    }

    spec.setFetchSize(this.ftsSettings.getFetchSizeForIndexing());

    spec.setOptimizeForLargeResults(true);
    // A failed probe of either column logs one message and leaves the spec without the tenant
    // filter or the sort that had not yet been added.
    try
    {
      if ((isMT) && (instanceType.tenantId != null)
          && (!instanceType.tenantId.equals("shared")))
      {

        if (hasColumn("pzTenantId", instanceType.className, thread))
        {
          spec.addEqualsCondition("pzTenantId", instanceType.tenantId);
        }
      }
      if (hasColumn("pxUpdateDateTime", instanceType.className, thread))
      {
        spec.addSort("pxUpdateDateTime", SortOrder.Direction.DESCENDING);
      }
    }
    catch (com.lanritec.pegarules.pub.database.DatabaseException de)
    {
      oLog.warnForced(
          "Error on checking if class [%s] has the update datetime column",
          new Object[] { instanceType.className });
    }

    // The packager is created outside the try so the returned value is always the one that db.list
    // filled.
    ResultIteratorResultPackager packager = spec.getResultIteratorPackager();
    try
    {
      db.list(spec, packager);

      return packager;
    }
    catch (com.lanritec.pegarules.pub.database.DatabaseException de)
    {
      throw new PRRuntimeException("Instance retrieval failed for class: "
          + instanceType.className, de);
    }
  }

  /**
   * Counts the class's rows with a native COUNT query and returns 0 when the query fails or its
   * result is not a number.
   */
  public long getEstimatedCount(PegaIndexerImpl.InstanceType instanceType,
      String baseClassName, boolean isMT, PRThread thread)
  {
    long estimatedCount = 0L;

    String count = null;
    try
    {
      // Security and tenant qualification are turned off so the count covers every row the filters
      // below allow.
      INativeSQLBuilder builder =
          ((NativeSQLBuilder) this.dataProvider.getNativeSQLBuilder())
              .setSecurityEnabled(false)
              .setTenantQualification(false)
              .select(new ProjectionField[] {NativeSQL
                  .aggregateField(AggregateType.COUNT, "PC1", "*", "pyCount") })
              .from(instanceType.className, "PC1");

      // Only internal tables get the class filter; an external table is counted whole.
      if (!isClassMappedToExternalTable(instanceType.className, thread))
      {
        builder
            .where(new Filter[] {NativeSQL.filter("A",
                "PC1.pxObjClass",
                OperatorType.EQ,
                instanceType.className,
                Boolean.valueOf(true)) })
            .filterLogic("A");
        if (isMT)
        {

          // The tenant filter is named B, and the filter logic "A AND B" joins it to the class
          // filter A; for a null or "shared" tenant only A applies.
          if ((instanceType.tenantId != null)
              && (!instanceType.tenantId.equals("shared")))
          {
            if (hasColumn("pzTenantId", instanceType.className, thread))
            {
              builder
                  .where(new Filter[] {NativeSQL.filter("B",
                      "PC1.pzTenantId",
                      OperatorType.EQ,
                      instanceType.tenantId,
                      Boolean.valueOf(true)) })
                  .filterLogic("A AND B");
            }
          }
        }
      }
      List<StringMap> results = this.dataProvider
          .executeNativeSQL(builder, thread);
      // The COUNT aggregate is aliased pyCount, and the single result row carries it as a string,
      // for example "1250", which parses to 1250.
      count = (String) ((StringMap) results.get(0)).get("pyCount");

      estimatedCount += Long.parseLong(count);
    }
    catch (NumberFormatException nfe)
    {
      oLog.warnForced(nfe,
          "Invalid count retrieved [%s] for class [%s]", new Object[] {
              count, instanceType.className });
    }
    catch (com.lanritec.pegarules.pub.database.DatabaseException de)
    {
      oLog.warnForced(de,
          "Failed to get the estimated count for class [%s]", new Object[] {
              instanceType.className });
    }

    return estimatedCount;
  }

  /**
   * Opens one instance by key and writes the extra index fields (tenant, class group, external
   * flag, key and name) into docBuilder; the page itself is returned unchanged, or null when
   * nothing is found.
   */
  public ClipboardPage readInstance(String instanceKey, String tenantId,
      PegaIndexerImpl.InstanceType instanceType, boolean isMT, PRThread thread,
      Document docBuilder) throws com.lanritec.pegarules.pub.database.DatabaseException
  {
    EngineDatabase db = (EngineDatabase) thread.getDatabase();

    ClipboardPage oneResult = null;

    EngineClassDefinition.I classDef = this.dataProvider
        .getClass(instanceType.className);
    // An unknown class is reported as a BadClassDefinitionException, which the throws clause
    // allows as a DatabaseException.
    if (classDef == null)
    {
      throw new BadClassDefinitionException(instanceType.className,
          "Invalid class specified.");
    }

    ClassDefinition classGroupDef = classDef.getClassGroup();
    String classGroup = null;
    if (classGroupDef != null)
    {
      classGroup = classGroupDef.getName();
    }

    boolean isExternal = classDef.isMappedToExternalTable();

    // Three read paths: a multi-tenant internal table is queried by key, a multi-tenant external
    // table is opened under the tenant's context, and a single-tenant system opens the key
    // directly.
    if (isMT)
    {
      if (!isExternal)
      {
        // The list spec bypasses tenant qualification so an instance of any tenant can be found by
        // key, narrowed by pzTenantId when given and present.
        BasicListSpecification spec = this.dataProvider
            .ctorBasicListSpecification(instanceType.className, null, false, false,
                db);
        spec.disableTenantQualifier();

        spec.addEqualsCondition("pzInsKey", instanceKey);
        if ((tenantId != null)
            && (hasColumn("pzTenantId", instanceType.className, thread)))
        {
          spec.addEqualsCondition("pzTenantId", tenantId);
        }

        // Restricting the list to this class keeps the key lookup from spreading across the whole
        // class group.
        spec.setListEntireClassGroup(false);

        ResultIteratorResultPackager packager = spec
            .getResultIteratorPackager();
        db.list(spec, packager);

        ResultPageIterator resultIter = packager.getResultIter();

        // Only the first match is used; the finally block closes the packager even if iteration
        // throws.
        try
        {
          if (resultIter.hasNext())
          {
            oneResult = (ClipboardPage) resultIter.next();
          }
        }
        finally
        {
          packager.close();
        }
      }
      else
      {
        // The requestor's tenant name is set only while opening, and the finally block restores
        // the default shared tenant even when the open fails.
        try
        {
          if (tenantId != null)
          {
            setTenantContext(tenantId, thread);
          }
          oneResult = db.open(instanceKey, false);
        }
        finally
        {
          if (tenantId != null)
          {
            resetTenantContext(thread);
          }
        }
      }
    }
    else
    {
      oneResult = db.open(instanceKey, false);
    }

    if (oneResult != null)
    {
      // External instances get computed key and name fields; internal ones get the tenant, the
      // class group for work classes, and an explicit "false" external flag.
      if (isExternal)
      {
        setAdditionalPropertiesForExtInstances(oneResult,
            instanceType.className, tenantId, thread, isMT, docBuilder);
      }
      else
      {
        populateTenantValueOnClipboardPage(isMT, tenantId,
            instanceType.className, thread, oneResult, docBuilder);
        if ((classDef.isWork()) && (classGroup != null))
        {
          docBuilder.putAdditionalProperties("pyClassGroup", classGroup);
        }
        docBuilder.putAdditionalProperties("pzIsExternalMapped",
            String.valueOf(isExternal));
      }
    }
    return oneResult;
  }

  /**
   * Groups the concrete classes mapped to an index by tenant id; in a single-tenant system every
   * class sits under the null key.
   */
  public Map<String, List<PegaIndexerImpl.InstanceType>> getClassTypes(
      String indexName, String indexClassName, boolean isMT, PRThread thread)
  {
    ClipboardPage resultsPage = getClassesMappedToIndex(indexName,
        indexClassName, "IndexClassesResultsPage", thread);

    Map<String, List<PegaIndexerImpl.InstanceType>> classes = new HashMap();

    ClipboardProperty result = null;
    String className = null;
    String tenantId = null;

    Iterator<ClipboardProperty> itr = resultsPage.getProperty(".pxResults").iterator();
    while (itr.hasNext())
    {
      result = (ClipboardProperty)itr.next();
      className = result.getPageValue().getString("pyClassName");
      // For example, rows (A, t1), (B, t1) and (C, t2) give {t1: [A, B], t2: [C]}.
      tenantId = isMT ? result.getPageValue().getString("pzTenantId") : null;
      if (!classes.containsKey(tenantId))
      {
        classes.put(tenantId, new ArrayList());
      }
      ((List) classes.get(tenantId)).add(new PegaIndexerImpl.InstanceType(
          className, tenantId));
    }
    return classes;
  }

  /**
   * Runs a native query for concrete, non-History classes that have className as an ancestor
   * class, then drops classes whose dedicated index differs.
   */
  public ClipboardPage getClassesMappedToIndex(String indexName, String className,
      String pageName, PRThread thread)
  {
    ClipboardPage resultsPage = null;
    // Without an explicit class, the index's base class from the metadata cache is used as the
    // ancestor to search from.
    if (className == null)
    {
      className = getBaseClassNameForIndex(indexName);
    }

    // The join ties each class rule to its ancestor rows, filtering both sides by their own object
    // class; filter C in the where clause picks rows whose ancestor is className.
    INativeSQLBuilder builder =
        ((NativeSQLBuilder) this.dataProvider.getNativeSQLBuilder())
            .setSecurityEnabled(false)
            .setTenantQualification(false)
            .select(new ProjectionField[] {NativeSQL.field("PC1",
                "pyClassName",
                "pyClassName") })
            .from("Rule-Obj-Class", "PC1")
            .join("CA",
                "Data-Rule-ClassAncestor",
                JoinType.INNER,
                "A AND B AND C",
                new Filter[] {NativeSQL.filter("A",
                    "PC1.pyClassName",
                    OperatorType.EQ,
                    "CA.pxLeafClassName",
                    Boolean.valueOf(false)),

                    NativeSQL.filter("B",
                        "PC1.pxObjClass",
                        OperatorType.EQ,
                        "Rule-Obj-Class",
                        Boolean.valueOf(true)),

                    NativeSQL.filter("C",
                        "CA.pxObjClass",
                        OperatorType.EQ,
                        "Data-Rule-ClassAncestor",
                        Boolean.valueOf(true)) })

            .where(new Filter[] {NativeSQL.filter("A",
                "PC1.pyClassName",
                OperatorType.NOTLIKE,
                "History-%",
                Boolean.valueOf(true)),

                NativeSQL.filter("B",
                    "PC1.pyClassType",
                    OperatorType.EQ,
                    "Concrete",
                    Boolean.valueOf(true)),

                NativeSQL.filter("C",
                    "CA.pxClassName",
                    OperatorType.EQ,
                    className,
                    Boolean.valueOf(true)) })

            .filterLogic("A AND B AND C").setMaxRecords(0L);

    boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);

    // The tenant column is added to the projection only in a multi-tenant system, which is what
    // getClassTypes reads when isMT is set.
    if (isMT)
    {
      builder.select(new ProjectionField[] {NativeSQL.field("PC1",
          "pzTenantId",
          "pzTenantId") });
    }

    // The results are written into a clipboard page under the given name, and the loop below
    // removes entries from that same page.
    resultsPage = this.dataProvider.executeNativeSQL(pageName, builder, thread);

    ClipboardProperty result = null;

    Iterator<ClipboardProperty> itr = resultsPage.getProperty(".pxResults").iterator();
    while (itr.hasNext())
    {
      result = (ClipboardProperty)itr.next();

      String klassName = result.getPageValue().getString("pyClassName");

      ClipboardPage page = IndexAdminUtils
          .getCustomSearchPropertiesInstanceForClass(klassName, thread, this.dataCache,
              null, true, this.ftsSettings);
      // A class without a custom search properties page is kept.
      if (page == null)
      {
        continue;
      }
      String dedicatedIndexName = page.getString("pyIndexName");
      // Removing the result from the clipboard takes the class out of the returned page's
      // pxResults list.
      if (ignoreClassWithDedicatedIndex(indexName, dedicatedIndexName))
      {
        result.removeFromClipboard();
      }
    }
    return resultsPage;
  }

  /**
   * Delegates to the index metadata cache, which owns the index-to-base-class mapping.
   */
  public String getBaseClassNameForIndex(String indexName)
  {
    return this.indexMetadataCache.getBaseClassName(indexName);
  }

  /**
   * A class with a dedicated index belongs only to that index, compared with exact case; otherwise
   * membership falls back to the built-in rule, data and work indexes.
   */
  public boolean isClassMappedToIndex(String className, String indexName,
      PRThread thread)
  {
    ClipboardPage page = IndexAdminUtils
        .getCustomSearchPropertiesInstanceForClass(className, thread, this.dataCache,
            null, true, this.ftsSettings);
    String dedicatedIndexName = page != null ? page.getString("pyIndexName") : null;
    if (StringUtils.isBlank(dedicatedIndexName))
    {
      return isClassMappedToOOTBIndex(className, indexName, thread);
    }

    if (indexName.equals(dedicatedIndexName))
    {
      return true;
    }
    return false;
  }

  /**
   * Maps the built-in index names to the Rule-, Data- and Work- class trees; any other index name
   * gives false.
   */
  private boolean isClassMappedToOOTBIndex(String className, String indexName,
      PRThread thread)
  {
    ClassDefinition ruleClassDef;
    ClassDefinition dataClassDef;
    ClassDefinition workClassDef;
    try
    {
      ruleClassDef = thread.getDatabase().getClassDef("Rule-");
      dataClassDef = thread.getDatabase().getClassDef("Data-");
      workClassDef = thread.getDatabase().getClassDef("Work-");
    }
    catch (com.lanritec.pegarules.pub.database.DatabaseException e)
    {
      throw new PRRuntimeException(e);
    }
    // For example, className "Work-Cover" with indexName "work" returns true when Work- reports
    // itself as its ancestor, while indexName "Work" returns false because the match is
    // case-sensitive.
    if ((("rule".equals(indexName))
        && (ruleClassDef.isAncestorOf(className)))
        || (("data".equals(indexName))
            && (dataClassDef.isAncestorOf(className)))
        || (("work".equals(indexName))
            && (workClassDef.isAncestorOf(className))))
    {
      return true;
    }

    return false;
  }

  /**
   * True means drop the class: it names a dedicated index or the index is not a built-in one, and
   * the names differ ignoring case. For example, index "work" with dedicated "claims" is dropped,
   * index "claims" with a blank dedicated name is dropped, and index "claims" with "CLAIMS" is
   * kept.
   */
  private boolean ignoreClassWithDedicatedIndex(String indexName,
      String dedicatedIndexName)
  {
    return ((!StringUtils.isBlank(dedicatedIndexName)) || (!IndexUtils
        .isOOTBIndex(indexName))) && (!(indexName.equalsIgnoreCase(dedicatedIndexName)));
  }

  /**
   * Resolves the class's table through the class map, then reads the table map's external flag for
   * that table.
   */
  public boolean isClassMappedToExternalTable(String className, PRThread thread)
      throws com.lanritec.pegarules.pub.database.DatabaseException
  {
    EngineDatabase mPRDatabase = (EngineDatabase) thread.getDatabase();
    EngineDatabaseTable tableName = this.dataProvider.getClassMap()
        .getTableName(className, mPRDatabase);
    DatabaseTableKey tableKey = new DatabaseTableKey(tableName);
    TableInformation tableInformation = (TableInformation) this.dataProvider
        .getTableMap().get(tableKey, mPRDatabase);
    return tableInformation.isExternal();
  }

  /**
   * Fills a status from the newest indexing entry in the log cluster table; with no entry the
   * status is returned empty.
   */
  public IndexRequestStatus getLastIndexRequestStatus(PRThread thread)
  {
    StringMap lastIndexingEntry = getLogClusterTableDAOInstance()
        .getLastIndexRequestEntry(thread, this.dataProvider);
    IndexRequestStatus reqStatus = new IndexRequestStatus();
    if (lastIndexingEntry != null)
    {
      reqStatus.setLabel(lastIndexingEntry.get("pyLabel").toString());
      reqStatus.setOperation(lastIndexingEntry.get("pyOperation").toString());
      reqStatus.setDescription(lastIndexingEntry.get("pyDescription").toString());
      reqStatus.setStatus(lastIndexingEntry.get("pyStatusWork").toString());
      reqStatus.setRequestOperator(lastIndexingEntry.get("pxCreateOperator")
          .toString());
      reqStatus.setErrorMessage(lastIndexingEntry.get("pyErrorMessage").toString());
      reqStatus.setNodeID(lastIndexingEntry.get("pyNodeId").toString());
      // The commit time text is parsed with a fixed pattern such as "20240101T120000.000 GMT",
      // using the default time zone of the JVM.
      Date commitDateTime = PRDateFormat.parse("en_US", TimeZone.getDefault()
          .getID(), "yyyyMMdd'T'HHmmss'.'SSS z",
          lastIndexingEntry.get("pxCommitDateTime").toString());
      reqStatus.setRequestTime(commitDateTime);
    }
    return reqStatus;
  }

  /**
   * Checks the column list of the class's table for this property; an unknown class gives false
   * with a warning instead of an exception.
   */
  public boolean hasColumn(String propertyName, String className, PRThread thread)
      throws com.lanritec.pegarules.pub.database.DatabaseException
  {
    EngineDatabase db = (EngineDatabase) thread.getDatabase();

    EngineClassDefinition.I classDef = this.dataProvider.getClassMap()
        .getDefOrNull(className);
    if (classDef == null)
    {
      oLog.warnForced(
          "Invalid class [%s] specified in method hasColumn", new Object[] {
              className });
      return false;
    }

    // The table comes from the class definition, so classes that share a table share their column
    // answers.
    EngineDatabaseTable tableName = (EngineDatabaseTable) classDef.getTable();
    DatabaseTableKey tableKey = new DatabaseTableKey(tableName);
    TableInformation tableInformation = (TableInformation) this.dataProvider
        .getTableMap().get(tableKey, db);

    return tableInformation.getColumn(propertyName) != null;
  }

  /**
   * Adds the fields an external instance needs in the index: the external flag, the tenant, and
   * pzInsKey and pxInsName computed from the page with the class definition.
   */
  public ClipboardPage setAdditionalPropertiesForExtInstances(
      ClipboardPage instancePage, String className, String tenantId, PRThread thread,
      boolean isMT, Document docBuilder)
      throws com.lanritec.pegarules.pub.database.DatabaseException
  {
    // The flag is stored as the string "true", matching the "false" that readInstance writes for
    // internal instances.
    docBuilder.putAdditionalProperties("pzIsExternalMapped",
        String.valueOf(Boolean.TRUE));
    populateTenantValueOnClipboardPage(isMT, tenantId, className, thread,
        instancePage, docBuilder);
    EngineDatabase db = (EngineDatabase) thread.getDatabase();
    // Failures computing the key or name are logged and the page is still returned; failures from
    // the tenant check above propagate to the caller.
    try
    {
      EngineClassDefinition.I listClass = this.dataProvider.getClass(className);

      docBuilder.putAdditionalProperties("pzInsKey", this.dataProvider.getInstanceName()
          .getHandle(instancePage, listClass, db));

      docBuilder.putAdditionalProperties("pxInsName", this.dataProvider
          .getInstanceName().getInstanceName(instancePage, listClass));
    }
    catch (com.lanritec.pegarules.pub.database.DatabaseException e)
    {
      oLog.error(
          "Error in setting additional properties required for external class instances ",
          e);
    }
    return instancePage;
  }

  /**
   * Writes pzTenantId into docBuilder only in a multi-tenant system with a known tenant and a
   * table that has the column; the page is not modified.
   */
  public void populateTenantValueOnClipboardPage(boolean isMT, String tenantId,
      String className, PRThread thread, ClipboardPage aPageToIndex,
      Document docBuilder) throws com.lanritec.pegarules.pub.database.DatabaseException
  {
    if ((isMT & tenantId != null)
        && (hasColumn("pzTenantId", className, thread)))
    {
      docBuilder.putAdditionalProperties("pzTenantId", tenantId);
    }
  }

  /**
   * Looks up the tenant by its hash id and falls back to the name "shared" when the hash is
   * unknown.
   */
  public void setTenantContext(String tenantId, PRThread thread)
  {
    String tenantName = "shared";
    ITenantInformation tenantInfo = this.sessionProvider.getTenantInformationCache()
        .getInfoFromHash(tenantId);
    if (tenantInfo != null)
    {
      tenantName = tenantInfo.getTenantName();
    }
    setTenantName(thread, tenantName);
  }

  /**
   * Restores the default shared tenant name; readInstance calls this after each tenant-scoped
   * open.
   */
  public void resetTenantContext(PRThread thread)
  {
    setTenantName(thread, TenantIdentifier.oDefaultShared.getTenantName());
  }

  /**
   * Sets the tenant name on the thread's requestor, which is the context that later database opens
   * on this thread use.
   */
  void setTenantName(PRThread thread, String tenantName)
  {
    ((IPRRequestor) thread.getRequestor()).setTenantName(tenantName);
  }

  public EngineClassDefinition.I getClass(String sInsClass)
  {
    return this.dataProvider.getClass(sInsClass);
  }

  public PRSessionProviderForModules getSessionProvider()
  {
    return this.sessionProvider;
  }

  public PRDataProviderForModules getDataProvider()
  {
    return this.dataProvider;
  }

  /**
   * Sends nothing unless email notifications are enabled; otherwise mails the node id, index name
   * and any include or exclude scope of the finished run.
   */
  public void sendMailNotificationFinished(IndexMode mode, List<String> classes,
      IndexDetailsHelper indexHelper, PRThread thread, FTSSettings ftssettings,
      QueueProvider queueProvider)
  {
    if (!ftssettings.isEmailNotificationsEnabled())
    {
      return;
    }

    String nodeId = thread.getNodePage().getString("pxSystemNodeID");
    String indexName = indexHelper.getIndexName();

    String subject = String.format(
        "Full text search index re-build in system [%s] for [%s] has finished", new Object[] {
            nodeId, indexName });
    // The prefix is spliced directly after the index name, so an empty prefix leaves the sentence
    // unchanged.
    String messagePrefix = createMessagePrefix(mode, classes);
    String message = String.format(
        "<i>[Do not reply to this automatically-generated message.]</i> <br /><br /> The full text search re-index process for [%s]%s has finished.A PRPC System Administrator should make sure that there are no broken items in the indexing queue processors, check the system log and then go to the Configure > System > Settings > Search landing page in the DEV STUDIO to review search status",
        new Object[] { indexName, messagePrefix });

    NotificationsMail.send(subject, message, ftssettings, thread, queueProvider);
  }

  /**
   * Describes the class scope of a run; a null mode counts as ALL and a null class list as empty.
   */
  private String createMessagePrefix(IndexMode mode, List<String> classes)
  {
    if (mode == null)
    {
      mode = IndexMode.ALL;
    }

    if (classes == null)
    {
      classes = Collections.emptyList();
    }

    // Because && binds tighter than ||, this returns "" for ALL, and for EXCLUDE only when no
    // classes are listed.
    if ((mode == IndexMode.ALL) || (mode == IndexMode.EXCLUDE) && (classes.isEmpty()))
    {
      return "";
    }
    // For example, INCLUDE with [Work-A, Work-B] gives " for [Work-A, Work-B]"; an empty list
    // gives " for []".
    if (mode == IndexMode.INCLUDE)
    {
      return " for " + classes + "";
    }
    // Reached by EXCLUDE with classes and by any other mode value, for example " by excluding
    // [Data-X]".
    return " by excluding " + classes + "";
  }

  /**
   * Mails an interruption notice when notifications are enabled; the flag chooses between the
   * cancel-by-operator text and the failed-queue-clear text.
   */
  public void sendMailNotificationCancel(IndexDetailsHelper indexHelper,
      PRThread thread, FTSSettings ftssettings, QueueProvider queueProvider,
      boolean isCancelOpSuccessful)
  {
    if (!ftssettings.isEmailNotificationsEnabled())
    {
      return;
    }

    String nodeId = thread.getNodePage().getString("pxSystemNodeID");
    String indexName = indexHelper.getIndexName();

    String subject = String.format(
        "Full text search index re-build in system [%s] for [%s] has interrupted - Action by administrator required",
        new Object[] { nodeId, indexName });

    String message = String.format(
        isCancelOpSuccessful ?

        "<i>[Do not reply to this automatically-generated message.]</i> <br /> <br />The full text search re-index process for [%s] has been canceled by the operator.<br /> <br />"
            : "<i>[Do not reply to this automatically-generated message.]</i> <br /> <br />Unable to cancel full-text search re-index operation for [%s] due to an error: failed to clear the queue processor.<br /> <br />The error details can be found in the broken queue items or in logs from background processing nodes.<br /> <br />",

        new Object[] { indexName });

    NotificationsMail.send(subject, message, ftssettings, thread, queueProvider);
  }

  /**
   * Returns the DAO from LogClusterTableDAO.get(); getLastIndexRequestStatus reaches the log table
   * only through this method.
   */
  LogClusterTableDAO getLogClusterTableDAOInstance()
  {
    return LogClusterTableDAO.get();
  }

  /**
   * Asks the data provider directly, unlike getClassesMappedToIndex, which uses IndexUtils with a
   * thread.
   */
  boolean isMultiTenantEnvironment()
  {
    return this.dataProvider.isMultiTenantEnvironment();
  }
}
