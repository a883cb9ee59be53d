/*
 * Reads and writes archival metadata rows in the Data-ArchivalMetadata class, plus class
 * dependency rows in Data-ArchivalClassDependency, by building native SQL through the data
 * provider each caller passes in. A run fetches candidate cases filtered by the retention policy,
 * inserts them as Archive-Ready rows, then adds rows for related instances, index classes, history
 * and audit classes in chunked prepared-statement batches. Later steps move rows through statuses
 * such as Archived, Archive-Failed, Archived-Shared, Archived-External, Indexing-Ready and
 * Indexing-Failed using IN-list updates split into chunks. The class keeps no mutable fields, so
 * all run state lives in the metadata table and in the lists and sets callers pass. Most write
 * methods report success by comparing an affected-row count, read from pxResultCount or from a
 * batch result array, with the number of keys submitted.
 */
package com.lanritec.platform.logicaldatastore.databroker.internal.dao;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.INativeSQLBatchExecutor;
import com.lanritec.pegarules.priv.database.datastore.model.DataArchivalBatch;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.priv.database.sqlgen.NativeSQL;
import com.lanritec.pegarules.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.JoinType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.pegarules.priv.database.sqlgen.model.Filter;
import com.lanritec.pegarules.priv.database.sqlgen.model.FunctionParameter;
import com.lanritec.pegarules.priv.database.sqlgen.model.InsertField;
import com.lanritec.pegarules.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.pegarules.priv.database.sqlgen.model.UpdateField;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.ClassDefinition;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.database.RuleSaveNotSupportedException;
import com.lanritec.pegarules.pub.util.PRDateFormat;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.datastoreexecutor.crawler.internal.dao.DataRetentionPolicyDAO;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton: the private constructor stops outside instantiation, and every field is static final,
 * so all callers share one stateless instance.
 */
public class ArchivalMetaDataDAO {

    /**
     * Shared logger; the debug output in updateStatus, updateStatusToArchiveFailed,
     * addPolicyFiltersToQuery and updateStatusDuringIndexing goes through it.
     */
    private static final LogHelper oLog = new LogHelper("logicaldatastore.ArchivalMetaDataDAO");
    private static final String VERSION = ModuleVersion.register("$Id:ArchivalMetaDataDAO.java$");
    /**
     * Created eagerly during class initialization, so get() needs no locking or null check.
     */
    private static final ArchivalMetaDataDAO INSTANCE = new ArchivalMetaDataDAO();

    private ArchivalMetaDataDAO() {
        // Singleton
    }

    /**
     * Returns the single shared instance; callers reach every public method through this accessor.
     */
    public static ArchivalMetaDataDAO get() {
        return INSTANCE;
    }

    /**
     * Retrieves list of records ready for archival from the metadata table, limited to the specified batch size
     * @param dataProvider
     * @param batchSize
     * @return
     */
    public List<StringMap> getRecordsReadyForArchive(PRDataProviderForModules dataProvider, long batchSize) {
        // Selects the class and key of metadata rows whose status is Archive-Ready, capped at
        // batchSize rows; no ordering is requested, so which rows fill the cap is left to the
        // database.
        INativeSQLBuilder queryBuilder = dataProvider.getNativeSQLBuilder()
                .select(new ProjectionField[]{
                        NativeSQL.field("PC0", "pyObjClass", "pyObjClass"),
                        NativeSQL.field("PC0", "pyInsKey", "pyInsKey")
                })
                .from("Data-ArchivalMetadata", "PC0")
                .where(new Filter[]{
                        NativeSQL.filter("A", "pyArchiveStatus", OperatorType.EQ, "Archive-Ready", true)
                })
                .filterLogic("A")
                .setLimitSize(batchSize);
        // Each returned StringMap is keyed by the projection aliases above, so callers read
        // "pyObjClass" and "pyInsKey".
        return dataProvider.executeNativeSQL(queryBuilder);
    }

    /**
     * Updates the status of the insKeys in the passed batch during archival run
     * @param archivalBatch
     * @param rootLocation
     * @param fileLocation
     * @param updatedStatus
     * @param batchName
     * @param comment
     * @param batchUpdateSize
     * @param dataProvider
     * @return
     * @throws DatabaseException
     */
    public boolean updateStatus(DataArchivalBatch archivalBatch, String rootLocation, String fileLocation,
                                String updatedStatus, String batchName, String comment, int batchUpdateSize, PRDataProviderForModules dataProvider)
            throws DatabaseException {
        oLog.debug(String.format("Updating batch %s with status to %s and file location %s", batchName, updatedStatus, fileLocation));
        // The keys come from the batch object's current-transaction list; the whole list is
        // updated in chunks and its size is the target count for the success check.
        List<String> updateList = archivalBatch.getCasesInCurrentTransaction();
        int updateCount = 0;
        INativeSQLBuilder updateStatusBuilder = null;
        // Walks the list in steps of batchUpdateSize, one UPDATE per chunk; for example 250 keys
        // with a chunk size of 100 give chunks starting at 0, 100 and 200, updating 100, 100 and
        // 50 keys.
        for (int index = 0; index < updateList.size(); index += batchUpdateSize) {
            // A fresh builder is built for every chunk, so no filter values carry over from the
            // previous chunk.
            updateStatusBuilder = getUpdateSQLBuilder(index, batchUpdateSize, updateList, rootLocation,
                    fileLocation, updatedStatus, batchName, comment, dataProvider);
            // The first result row of an update carries the affected-row count as a String under
            // pxResultCount.
            List<StringMap> updateResults = dataProvider.executeNativeSQL(updateStatusBuilder);
            // A null result adds nothing to the count, so that chunk's keys are treated as not
            // updated and the final comparison returns false.
            if (updateResults != null) {
                StringMap updateCountRow = updateResults.get(0);
                String pxResultCount = (String) updateCountRow.get("pxResultCount");
                if (pxResultCount != null) {
                    // Integer.valueOf throws NumberFormatException if the count string is not
                    // numeric, and that exception leaves the method.
                    updateCount += Integer.valueOf(pxResultCount);
                } else {
                    // A row without pxResultCount is only logged; its chunk contributes zero,
                    // which makes the final comparison fail.
                    oLog.error("Error while retrieving update count. Update results : " + updateCountRow.toString());
                }
            }
        }
        oLog.debug(String.format("Updated %s records in batch %s in a total of %s keys", updateCount, batchName, updateList.size()));
        // True only when the database reports exactly as many updated rows as keys in the list;
        // keys absent from the table, or a key listed twice but matched once, make the totals
        // differ.
        return (updateCount == updateList.size());
    }

    /**
     * Builds the update sql for the batch update of insKeys during archival run
     * @param startIndex
     * @param batchSize
     * @param updateList
     * @param rootLocation
     * @param fileLocation
     * @param updatedStatus
     * @param batchName
     * @param comment
     * @param dataProvider
     */
    private INativeSQLBuilder getUpdateSQLBuilder(int startIndex, int batchSize, List<String> updateList, String rootLocation,
                                                  String fileLocation, String updatedStatus, String batchName, String comment,
                                                  PRDataProviderForModules dataProvider) throws DatabaseException {
        // End index is start plus chunk size, clamped to the list size; for example start 200,
        // size 100, list of 250 gives end 250.
        int endIndex = startIndex + batchSize;
        if (endIndex > updateList.size()) {
            endIndex = updateList.size();
        }
        // The sublist view is copied into its own ArrayList before it is turned into the IN
        // filter's array.
        List<String> subList = new ArrayList<>(updateList.subList(startIndex, endIndex));
        // Sets status, comment, both locations, batch name and a fixed storage type literal, and
        // stamps pyArchiveDateTime with the database CurrentDateTime function, for metadata rows
        // whose pyInsKey is in this chunk.
        INativeSQLBuilder updateStatusBuilder = dataProvider.getNativeSQLBuilder()
                .updateInClass("Data-ArchivalMetadata", "DA")
                .updateForColumns(new UpdateField[]{
                        NativeSQL.updateField("pyArchiveStatus", updatedStatus),
                        NativeSQL.updateField("pyComment", comment),
                        NativeSQL.updateField("pyFileLocation", fileLocation),
                        NativeSQL.updateField("pyRootLocation", rootLocation),
                        NativeSQL.updateFieldWithFunction("pyArchiveDateTime", NativeSQL.function("CurrentDateTime")),
                        NativeSQL.updateField("pySecondaryStorageType", "S3"),
                        NativeSQL.updateField("pyBatchName", batchName)
                })
                .where(new Filter[]{
                        NativeSQL.filter("A", "DA.pyInsKey", OperatorType.IN, subList.toArray(new String[0]))
                })
                .filterLogic("A")
                .setMaxRecords(0);
        return updateStatusBuilder;
    }

    /**
     * Updates status to archive failed for all instances that have their parents unresolved during the archival run
     * @param inskeyList
     * @param dataProvider
     * @return
     * @throws DatabaseException
     */
    public boolean updateStatusToArchiveFailed(String[] inskeyList, PRDataProviderForModules dataProvider) throws DatabaseException {
        // An empty key array needs no query and counts as success.
        if (inskeyList.length == 0) {
            return true;
        }
        // The builder is configured step by step; the two updateForColumns calls each add one SET
        // column, status and comment.
        INativeSQLBuilder updateStatusBuilder = dataProvider.getNativeSQLBuilder();
        updateStatusBuilder.updateInClass("Data-ArchivalMetadata", "DA");
        updateStatusBuilder.updateForColumns(new UpdateField[]{NativeSQL.updateField("pyArchiveStatus", "Archive-Failed")});
        updateStatusBuilder.updateForColumns(new UpdateField[]{NativeSQL.updateField("pyComment", "Archived failed due to unresolved child case(s)")});
        // All keys go into a single IN filter here, with no chunking, unlike updateStatus.
        updateStatusBuilder.where(new Filter[]{NativeSQL.filter("A", "DA.pyInsKey", OperatorType.IN, inskeyList)});
        updateStatusBuilder.filterLogic("A");
        updateStatusBuilder.setMaxRecords(0L);
        List<StringMap> updateResults = dataProvider.executeNativeSQL(updateStatusBuilder);
        // -1 stays when the provider returns null; since the array is non-empty at this point, -1
        // can never equal its length and the method returns false.
        int updateCount = -1;
        if (updateResults != null) {
            // Reads the affected-row count from the first result row.
            updateCount = Integer.valueOf((String) updateResults.get(0).get("pxResultCount"));
        }
        oLog.debug("Number of records updated for cases whose hierarchy is unresolved : " + updateCount);
        // True only when the number of rows updated equals the number of keys passed.
        return (updateCount == inskeyList.length);
    }

    /**
     * Fetches list of cases to be processed during the archival run
     * @param dataProvider
     * @param fetchSize
     * @param classNameForCaseType
     * @return
     */
    public List<StringMap> getCasesToBeArchived(PRDataProviderForModules dataProvider, int fetchSize, String classNameForCaseType) {
        // Subquery listing the keys already recorded in metadata for this case class; it is
        // referenced below by its alias ArchivedCases.
        INativeSQLBuilder crawledCases = dataProvider.getNativeSQLBuilder()
                .select(new ProjectionField[]{
                        NativeSQL.field("ArchivedCases", "pyInsKey", "pyInsKey")
                })
                .from("Data-ArchivalMetadata", "ArchivedCases")
                .where(new Filter[]{
                        NativeSQL.filter("A", "pyObjClass", OperatorType.EQ, classNameForCaseType, true)})
                .filterLogic("A");
        // Main query over the case class table: rows of exactly this class (A), with no cover key,
        // i.e. top-level cases (B), whose key is not yet in metadata (C), capped at fetchSize
        // rows.
        INativeSQLBuilder casesToBeArchived = dataProvider.getNativeSQLBuilder()
                .select(new ProjectionField[]{
                        NativeSQL.field("Case", "pzInsKey", "pzInsKey"),
                        NativeSQL.field("Case", "pyResolvedTimestamp", "pyResolvedTimestamp")
                })
                .from(classNameForCaseType, "Case")
                .where(new Filter[]{
                        NativeSQL.filter("A", "pxObjClass", OperatorType.EQ, classNameForCaseType, true),
                        NativeSQL.filter("B", "pxCoverInsKey", OperatorType.ISNULL, "", false),
                        NativeSQL.subQueryFilter("C", "Case.pzInsKey", OperatorType.NOTIN, "ArchivedCases")
                })
                .addSubQuery(crawledCases)
                .setLimitSize(fetchSize);
        // Base logic over the three filters above; the trailing space is harmless because
        // addPolicyFiltersToQuery appends " AND D AND E" when a policy exists.
        String filterLogic = "A AND B AND C ";
        // The filter logic is set inside addPolicyFiltersToQuery in both of its branches, so this
        // call must happen before the query runs.
        addPolicyFiltersToQuery(dataProvider, classNameForCaseType, casesToBeArchived, filterLogic);

        return dataProvider.executeNativeSQL(casesToBeArchived);
    }

    /**
     * Deletes all the instances with ArchivalFailed status during Archival job execution
     * @param dataProvider
     * @param limitSize
     * @return
     * @throws RuleSaveNotSupportedException
     */
    public boolean deleteArchivalFailedCases(PRDataProviderForModules dataProvider, int limitSize) throws RuleSaveNotSupportedException {
        // The count covers rows in either Archive-Failed or Archive-Ready status, because the
        // shared builder filters on both.
        int count = getArchivalFailedCasesCount(dataProvider);
        int deleteCount = 0;
        // With a count of 0 the loop is skipped and the method returns true; with -1, from a null
        // count result, the loop is also skipped and 0 != -1 returns false.
        if (count > 0) {
            // Runs ceil(count / limitSize) passes; for example count 250 and limitSize 100 give
            // passes at 0, 100 and 200, each deleting up to 100 rows.
            for (int i = 0; i < count; i += limitSize) {

                // A new limited subquery is built on each pass; rows deleted by earlier passes no
                // longer match, so each pass picks up the next set.
                INativeSQLBuilder failedCases = getBuilderForFailedCases(dataProvider, limitSize, false);

                // The subquery alias failedCases must match the alias used in
                // getBuilderForFailedCases, since the IN filter refers to that name.
                INativeSQLBuilder deleteCases = dataProvider.getNativeSQLBuilder()
                        .deleteFromClass("Data-ArchivalMetadata")
                        .where(new Filter[]{
                                NativeSQL.subQueryFilter("A", ".pzInsKey", OperatorType.IN, "failedCases")
                        })
                        .filterLogic("A")
                        .addSubQuery(failedCases);
                List<StringMap> deleteResults = dataProvider.executeNativeSQL(deleteCases);
                if (deleteResults != null) {
                    // A null delete result adds nothing, so the final count comparison will not
                    // match.
                    deleteCount += Integer.valueOf((String) deleteResults.get(0).get("pxResultCount"));
                }
            }
        }
        // Compares the deleted total with the count taken before deleting; rows that enter or
        // leave the two statuses between the count and the deletes make these differ.
        return (deleteCount == count);
    }

    /**
     * Gets the count of all instances in Archival failed state
     * @param dataProvider
     * @return
     */
    private int getArchivalFailedCasesCount(PRDataProviderForModules dataProvider) {
        // Uses the count form of the shared builder; the limit argument of 1 is only applied in
        // the non-count branch, so it has no effect here.
        INativeSQLBuilder countSqlBuilder = getBuilderForFailedCases(dataProvider, 1, true);

        List<StringMap> countResults = dataProvider.executeNativeSQL(countSqlBuilder);
        int deleteCount = -1;
        if (countResults != null) {
            // The count is read by the alias given to the COUNT aggregate in
            // getBuilderForFailedCases, so the two strings must stay identical.
            deleteCount = Integer.valueOf((String) countResults.get(0).get("pySummaryCount(1)"));
        }
        return deleteCount;
    }

    /**
     * Builds sql for Archival failed instances
     * @param dataProvider
     * @param limitSize
     * @return
     */
    private INativeSQLBuilder getBuilderForFailedCases(PRDataProviderForModules dataProvider, int limitSize, boolean isCount) {
        INativeSQLBuilder builder = dataProvider.getNativeSQLBuilder();
        // Count mode projects COUNT(pzInsKey) under an alias; list mode projects the keys and
        // applies the row limit.
        if (isCount) {
            builder.select(new ProjectionField[]{NativeSQL.aggregateField(AggregateType.COUNT, "failedCases", "pzInsKey", "pySummaryCount(1)")});
        } else {
            builder.select(new ProjectionField[]{
                    NativeSQL.field(
                            "failedCases",
                            "pzInsKey",
                            "pzInsKey")
            });
            builder.setLimitSize(limitSize);
        }
        // Both modes share the same source alias and status filter, so the count and the delete
        // passes see the same set of rows.
        builder.from("Data-ArchivalMetadata", "failedCases")
                .where(new Filter[]{
                        NativeSQL.filter("A", "pyArchiveStatus", OperatorType.IN, new String[]{"Archive-Failed", "Archive-Ready"})
                })
                .filterLogic("A");
        return builder;
    }

    /**
     * Package-visible accessor for the retention policy DAO, used only by addPolicyFiltersToQuery
     * to load the policy filters page.
     */
    DataRetentionPolicyDAO getDataRetentionDAO() {
        return DataRetentionPolicyDAO.get();
    }

    /**
     * Adds the filters such as case status and age in the where clause of the query to select instances eligible for archival
     * @param dataProvider
     * @param classNameForCaseType
     * @param casesToBeArchived
     * @param filterLogic
     */
    private void addPolicyFiltersToQuery(PRDataProviderForModules dataProvider, String classNameForCaseType, INativeSQLBuilder casesToBeArchived, String filterLogic) {

        // With no filters page, the query keeps only filters A, B and C, and the base logic is
        // applied unchanged.
        ClipboardPage filtersPage = getDataRetentionDAO().getFiltersPage(dataProvider, classNameForCaseType);
        if (filtersPage != null) {
            // The policy is read by position: the first filter's value is the work status prefix
            // and the second filter's value is the age in days, so the policy page must keep that
            // order.
            final String status = filtersPage.getString(".pyFilter(1).pyFilterValue");
            final String caseAgeInDays = filtersPage.getString(".pyFilter(2).pyFilterValue");

            // The second filter's name holds the property that the age is measured from, in the
            // form shown below.
            final String filterNameOfDifferenceInDays = filtersPage.getString(".pyFilter(2).pyFilterName");
            // For example, .pxResolveTime,DateSubtract(pxNow,'Days')
            final String ageBasedOnProperty = filterNameOfDifferenceInDays.substring(filterNameOfDifferenceInDays.indexOf(".") + 1,
                    filterNameOfDifferenceInDays.indexOf(","));

            // Compare the age property against a fixed cut-off date time
            LocalDateTime cutOffDate = LocalDateTime.now().plusDays(-1L * Long.parseLong(caseAgeInDays));

            // The local cut-off is placed in the JVM default zone, turned into a Date and
            // formatted with the platform's internal date-time format, for example 30 days gives
            // now minus 30 days as that string.
            final String cutOffDataAsString = PRDateFormat.formatInternalDateTime(Date.from(cutOffDate.atZone(ZoneId.systemDefault()).toInstant()));

            // The guard skips building the localized MEDIUM string when debug logging is off.
            if (oLog.isDebugEnabled()) {
                oLog.debug("cutOffdate [%s] ", String.valueOf(cutOffDate));
                oLog.debug("MEDIUM format cutOffDate [%s], formatInternalDateTime [%s]", cutOffDate.format(DateTimeFormatter
                        .ofLocalizedDateTime(FormatStyle.MEDIUM))
                        , cutOffDataAsString);

            }
            // D matches work statuses starting with the policy status, e.g. "Resolved" also
            // matches "Resolved-Completed"; E keeps cases whose age property is earlier than the
            // cut-off, that is older than the configured number of days.
            casesToBeArchived.where(new Filter[]{
                    NativeSQL.filter("D", "pyStatusWork", OperatorType.LIKE, status + "%", true),
                    NativeSQL.filter("E", ageBasedOnProperty, OperatorType.LT, cutOffDataAsString, true)
            });
            // The letters D and E must match the filter names added just above; the result reads
            // "A AND B AND C  AND D AND E".
            filterLogic += " AND D AND E";

        }
        // Applied in both the policy and no-policy cases; without this call the query would have
        // no filter logic.
        casesToBeArchived.filterLogic(filterLogic);
    }

    /**
     * Inserts into the metadata table the batch of cases fetched during the archival run or insKeys added through
     * an external api
     * @param dataProvider
     * @param classNameForCaseType
     * @param batchOfpzInkeys
     * @return
     */
    public List<StringMap> insertBatchOfCasesToBeArchived( PRDataProviderForModules dataProvider, String classNameForCaseType,
                                                           String[] batchOfpzInkeys, String searchIndexName) throws RuleSaveNotSupportedException {

        // Builds an INSERT ... SELECT into metadata; columns are added in the same order as the
        // projections further down, so each projection fills the column at the same position.
        INativeSQLBuilder batchOfCasesToBeArchived = dataProvider.getNativeSQLBuilder()
                .insertIntoClass("Data-ArchivalMetadata")
                .insertForColumns(new InsertField[]
                        {NativeSQL.insertField("pyInsKey")})
                .insertForColumns(new InsertField[]
                        {NativeSQL.insertField("pyObjClass")})
                .insertForColumns(new InsertField[]
                        {NativeSQL.insertField("pyArchiveStatus")})
                .insertForColumns(new InsertField[]
                        {NativeSQL.insertField("pxObjClass")})
                .insertForColumns(new InsertField[]
                        {NativeSQL.insertField("pxCommitDateTime")})
                .insertForColumns(new InsertField[]
                        {NativeSQL.insertField("pzInsKey")})
                .insertForColumns(new InsertField[]
                        {NativeSQL.insertField("pyTableName")})
                .insertForColumns(new InsertField[]
                        {NativeSQL.insertField("pySchemaName")});
        // The optional search index column is added here and its value is projected under the same
        // condition below; both checks must stay in step or later values shift into the wrong
        // columns.
        if (!StringUtils.isBlank(searchIndexName)) {
            batchOfCasesToBeArchived.insertForColumns(new InsertField[]
                    {NativeSQL.insertField("pySearchIndexName")});
        }
            // These four columns close the list and pair with the last select call: pyIsParent
            // gets "1", pyKeyColumnName gets "pzInsKey", pyParentInsKey gets the case's own key
            // and pxInsName gets the name built from the class and key.
            batchOfCasesToBeArchived.insertForColumns(new InsertField[]
                {NativeSQL.insertField("pyIsParent")})
                .insertForColumns(new InsertField[]
                        {NativeSQL.insertField("pyKeyColumnName")})
                .insertForColumns(new InsertField[]
                        {NativeSQL.insertField("pyParentInsKey")})
                .insertForColumns(new InsertField[]
                        {NativeSQL.insertField("pxInsName")})
                .select(new ProjectionField[]{
                        NativeSQL.field("Case", "pzInsKey", "pzInsKey"),
                        NativeSQL.literalField("Case", classNameForCaseType, "pyObjClass", ColumnType.TEXT),
                        NativeSQL.literalField("Case", "Archive-Ready", "pyArchiveStatus", ColumnType.TEXT),
                        NativeSQL.literalField("Case", "Data-ArchivalMetadata", "pxObjClass", ColumnType.TEXT),
                        NativeSQL.field(NativeSQL.function("CurrentDateTime")),
                        NativeSQL.field(NativeSQL.function("Concatenate",NativeSQL.parameter("Data-ArchivalMetadata".toUpperCase() + " ",true),NativeSQL.parameter(classNameForCaseType.toUpperCase() + " ",true),NativeSQL.parameter("Case.pzInsKey",false))),
                        NativeSQL.literalField("Case", getTableName(classNameForCaseType, dataProvider), "pyTableName", ColumnType.TEXT),
                        NativeSQL.literalField("Case", getSchemaName(classNameForCaseType, dataProvider), "pySchemaName", ColumnType.TEXT)
        });
        if (!StringUtils.isBlank(searchIndexName)) {
            batchOfCasesToBeArchived.select(new ProjectionField[]{
                    NativeSQL.literalField ("Case", searchIndexName, "pySearchIndexName", ColumnType.TEXT)
            });
        }
        // Each directly selected case is written as its own parent, so later updates that filter
        // on pyParentInsKey also match the case row itself.
        batchOfCasesToBeArchived.select(new ProjectionField[]{    NativeSQL.literalField("Case", "1", "pyIsParent", ColumnType.TEXT),
                NativeSQL.literalField("Case", "pzInsKey", "pyKeyColumnName", ColumnType.TEXT),
                NativeSQL.field("Case", "pzInsKey", "pzInsKey"),
                NativeSQL.field(NativeSQL.function("Concatenate",NativeSQL.parameter(classNameForCaseType.toUpperCase() + " ",true),NativeSQL.parameter("Case.pzInsKey",false)))
        })
                .from(classNameForCaseType, "Case")
                .where(new Filter[]{
                        NativeSQL.filter("A", "pzInsKey", OperatorType.IN, batchOfpzInkeys)
                })
                .filterLogic("A")
                .setMaxRecords(0);
        // The returned rows are whatever the provider reports for the insert; this method does no
        // count check.
        return dataProvider.executeNativeSQL(batchOfCasesToBeArchived);
    }

    /**
     * Inserts all resolved insKeys in this archival run into archival metadata table using batch inserts
     * @param resolvedAllInsKeys
     * @param classesToSearchIndexMap Map of class and searchindex names
     * @param batchInsertSize
     * @param dataProvider
     * @return
     */
    public boolean insertToMetaData(List<StringMap> resolvedAllInsKeys,
                                    Map<String, String> classesToSearchIndexMap, int batchInsertSize,
                                    PRDataProviderForModules dataProvider, Set<String> objClassDependencies) {
        // Nothing to insert counts as success and needs no batch executor.
        if (resolvedAllInsKeys.isEmpty()) {
            return true;
        }
        boolean executionStatus = true;
        int startIndex;
        // Each chunk is inserted by its own executeBatch call; the first failing chunk stops the
        // loop, leaving startIndex at that chunk's first row.
        for (startIndex = 0; startIndex < resolvedAllInsKeys.size(); startIndex += batchInsertSize) {
            if (! executeBatch(startIndex, batchInsertSize, resolvedAllInsKeys, classesToSearchIndexMap, dataProvider, objClassDependencies)) {
                executionStatus = false;
                break;
            }
        }
        // startIndex now equals the number of rows in fully inserted earlier chunks; for example
        // chunk size 100 with the third chunk failing gives startIndex 200, so the first 200 keys
        // are marked failed.
        if (!executionStatus) {
            // Archival failed for some instances during batch insert, update status to Archive-Failed
            // for the successful inserts
            updateFailedInstances(resolvedAllInsKeys, startIndex, dataProvider);
        }
        return executionStatus;
    }

    /**
     * Update metadata status to archival failed for the instances that were archival passed but could not be inserted successfully
     * @param insKeyList
     * @param size
     * @param dataProvider
     */
    private void updateFailedInstances(List<StringMap> insKeyList, int size, PRDataProviderForModules dataProvider) {
        // Zero means the very first chunk failed, so no rows were inserted that need marking.
        if (size == 0) {
            return;
        }
        List<String> failedList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Keys are read from the "insKey" entry of each row, the same field used as pyInsKey
            // when the rows were inserted.
            failedList.add(insKeyList.get(i).getString("insKey"));
        }
        try {
            // A DatabaseException here is logged and not rethrown, and the boolean result is not
            // checked; insertToMetaData still returns false.
            updateStatusToArchiveFailed(failedList.toArray(new String[failedList.size()]), dataProvider);
        } catch (DatabaseException e) {
            oLog.error(String.format("update status of failed inskeys failed due to %s", e.getMessage()), e);
        }
    }

    /**
     * Sets prepared values for the passed set of insKeys and does a batch insert
     * @param startIndex
     * @param batchInsertSize
     * @param resolvedAllInsKeys
     * @param classesToSearchIndexMap
     * @param dataProvider
     * @return
     */
    private boolean executeBatch(int startIndex, int batchInsertSize, List<StringMap> resolvedAllInsKeys,
                                 Map<String, String> classesToSearchIndexMap, PRDataProviderForModules dataProvider, Set<String> objClassDependencies) {
        // Inserts one chunk, from startIndex up to startIndex + batchInsertSize or the list end,
        // through a new executor whose statement includes the search index column.
        int batchSize = 0;
        int insertedRows[];
        INativeSQLBatchExecutor batchExecutor = getInsertbatchExecutor(dataProvider, true);
        // A null executor means building the insert statement failed; the chunk is reported as
        // failed without adding rows.
        if ( batchExecutor == null) {
            return false;
        }
        try {
            for (int i = startIndex; i < resolvedAllInsKeys.size() && (i < ((startIndex + batchInsertSize))); i++) {
                StringMap row = resolvedAllInsKeys.get(i);
                // The caller's set collects every class seen, even if this chunk's insert later
                // fails.
                objClassDependencies.add(row.getString("insClass"));
                // Handle is class, key and parent separated by spaces; the immediate parent is
                // used when it is non-blank, otherwise the overall parent, e.g. "C K P".
                String metadataHandle = row.getString("insClass") + " " + row.getString("insKey") +
                        " " + (StringUtils.isBlank(row.getString("immediateParentInsKey")) ?
                        row.getString("parentInsKey") : row.getString("immediateParentInsKey"));
                // The search index name comes from the map by class and is null for a class that
                // has no entry.
                batchExecutor.addToBatch(getPreparedValues(row, row.getString("insClass"), metadataHandle, true,
                        getSearchIndexName(row.getString("insClass"), classesToSearchIndexMap),
                        "pzInsKey", dataProvider));
            }
            batchSize = batchExecutor.getBatchSize();
            insertedRows = batchExecutor.executeBatch();
            // Success is judged by the length of the result array equal to the number of queued
            // rows; the per-row counts inside the array are not inspected.
            return (batchSize == insertedRows.length);
        } catch (DatabaseException dbe) {
            oLog.error(String.format(
                    "Execution of batch failed due to %s", dbe.getMessage()), dbe);
            return false;
        }
    }

    /**
     * Returns the search index name corrsponding to the class.
     * @param className
     * @param classesToSearchIndexMap Map of class and searchindex names
     * @return
     */
    private String getSearchIndexName(String className, Map<String, String> classesToSearchIndexMap) {
        // Plain map lookup; a class with no entry yields null, which becomes the search index
        // placeholder value.
        return classesToSearchIndexMap.get(className);
    }

    /**
     * Inserts into metadata all corresponding set of indexes passed for each instance in thei hierarchy
     * @param indexesList
     * @param instanceList
     * @param classesInHierarchy
     * @param isIndexesOnAncestor
     * @param batchInsertSize
     * @param dataProvider
     * @return
     */
    public boolean insertMetadataWithIndexClasses(List<StringMap> indexesList, List<StringMap> instanceList,
                                           Set<String> classesInHierarchy, boolean isIndexesOnAncestor,
                                           int batchInsertSize, PRDataProviderForModules dataProvider, Set<String> objClassDependencies) {
        // No index classes means nothing to insert; returning here also keeps the division below
        // from dividing by zero.
        if (indexesList.isEmpty()) {
            return true;
        }
        boolean executionStatus = true;
        int startIndex = 0;
        // Shrinks the instance chunk so one batch holds about batchInsertSize rows; for example
        // 100 with 3 index classes gives 33 instances, up to 99 rows.
        batchInsertSize = batchInsertSize / indexesList.size();
        // Integer division can give 0, e.g. 2 with 5 index classes; 1 keeps the loop advancing one
        // instance at a time.
        if (batchInsertSize == 0) {
            batchInsertSize = 1;
        }
        // Stops at the first failing chunk; chunks already executed stay inserted and are not
        // rolled back here.
        for (; startIndex < instanceList.size(); startIndex += batchInsertSize) {
            if (!executeBatchForIndexClasses(startIndex, batchInsertSize, indexesList,
                    instanceList, classesInHierarchy, isIndexesOnAncestor, dataProvider, objClassDependencies)) {
                executionStatus = false;
                break;
            }
        }
        return executionStatus;
    }

    /**
     * Sets prepared values for the insKeys and does a batch inserts into metadata for all related indexes
     * of the insKeys
     * @param startIndex
     * @param batchInsertSize
     * @param indexesList
     * @param instanceList
     * @param classesInHierarchy
     * @param isIndexesOnAncestor
     * @param dataProvider
     * @return
     */
    private boolean executeBatchForIndexClasses(int startIndex, int batchInsertSize, List<StringMap> indexesList,
                                         List<StringMap> instanceList, Set<String> classesInHierarchy,
                                         boolean isIndexesOnAncestor, PRDataProviderForModules dataProvider, Set<String> objClassDependencies) {
        int batchSize = 0;
        int insertedRows[];
        // This executor's statement has no search index column, matching the false flag passed to
        // getPreparedValues below.
        INativeSQLBatchExecutor batchExecutor = getInsertbatchExecutor(dataProvider, false);
        if ( batchExecutor == null) {
            return false;
        }
        try {
            for (int instanceIndex = startIndex; instanceIndex < instanceList.size() &&
                    (instanceIndex < ((startIndex + batchInsertSize))); instanceIndex++) {
                StringMap instance = instanceList.get(instanceIndex);
                // Instances whose class is not in the hierarchy set add no rows.
                if (classesInHierarchy.contains(instance.getString("insClass"))) {
                    for (int i = 0; i < indexesList.size(); i++) {
                        StringMap index = indexesList.get(i);
                        // With isIndexesOnAncestor every index class applies to every qualifying
                        // instance; otherwise only indexes whose pyClassName equals the instance's
                        // class apply.
                        if (isIndexesOnAncestor ||
                                index.getString("pyClassName")
                                        .equals(instance.getString("insClass"))) {
                            objClassDependencies.add(index.getString("pyClassToWrite"));
                            // Handle combines the instance class, the instance key and the index
                            // class to write, so one instance yields a distinct handle per index
                            // class.
                            String metadataHandle = instance.getString("insClass") + " " +
                                    instance.getString("insKey") + " " +
                                    index.getString("pyClassToWrite");
                            // The row's pyObjClass is the index class, and pxInsIndexedKey is
                            // recorded as the key column name.
                            batchExecutor.addToBatch(getPreparedValues(instance,
                                    index.getString("pyClassToWrite"),
                                    metadataHandle, false, null, "pxInsIndexedKey", dataProvider));
                        }
                    }
                }
            }
            batchSize = batchExecutor.getBatchSize();
            // A chunk whose instances matched nothing is treated as success without executing an
            // empty batch.
            if (batchSize == 0) {
                return true;
            }
            insertedRows = batchExecutor.executeBatch();
            return (batchSize == insertedRows.length);
        } catch (DatabaseException dbe) {
            oLog.error(String.format(
                    "Execution of batch failed due to %s", dbe.getMessage()), dbe);
            return false;
        }
    }

    /**
     * Inserts into metadata all instances that have history class in hierarchy
     * @param instanceList
     * @param classesInHierarchy
     * @param batchInsertSize
     * @param dataProvider
     * @return
     */
    public boolean insertMetadataWithHistoryClass(List<StringMap> instanceList,
                                                   Set<String> classesInHierarchy, int batchInsertSize,
                                                   PRDataProviderForModules dataProvider, Set<String> objClassDependencies) {
        // An empty list skips the loop and returns true; otherwise chunks run until the first one
        // fails.
        boolean executionStatus = true;
        for (int startIndex = 0; startIndex < instanceList.size(); startIndex += batchInsertSize) {
            if (!executeBatchForHistoryClass(startIndex, batchInsertSize, instanceList,
                    classesInHierarchy, dataProvider, objClassDependencies)) {
                executionStatus = false;
                break;
            }
        }
        return executionStatus;
    }

    /**
     * Inserts into metadata all instances that have audit class in hierarchy
     * @param instanceList
     * @param batchInsertSize
     * @param dataProvider
     * @return
     */
    public boolean insertMetadataWithAuditClass(List<StringMap> instanceList, int batchInsertSize,
                                                PRDataProviderForModules dataProvider, Set<String> objClassDependencies) {
        // Same chunking as the history variant, but with no hierarchy filter: every instance in
        // the list is written.
        boolean executionStatus = true;
        for (int startIndex = 0; startIndex < instanceList.size(); startIndex += batchInsertSize) {
            if (!executeBatchForAuditClass(startIndex, batchInsertSize, instanceList, dataProvider, objClassDependencies)) {
                executionStatus = false;
                break;
            }
        }
        return executionStatus;
    }

    /**
     * Sets prepared values for insKeys and does a batch insert
     * @param startIndex
     * @param batchInsertSize
     * @param instanceList
     * @param dataProvider
     * @return
     */
    private boolean executeBatchForAuditClass(int startIndex, int batchInsertSize,
                                       List<StringMap> instanceList, PRDataProviderForModules dataProvider, Set<String> objClassDependencies) {
        int batchSize = 0;
        int insertedRows[];
        INativeSQLBatchExecutor batchExecutor = getInsertbatchExecutor(dataProvider, false);
        if ( batchExecutor == null) {
            return false;
        }
        try {
            for (int instanceIndex = startIndex; instanceIndex < instanceList.size() &&
                    (instanceIndex < ((startIndex + batchInsertSize))); instanceIndex++) {
                StringMap instance = instanceList.get(instanceIndex);
                // Each audit row is recorded under its own class, and that class is added to the
                // caller's dependency set.
                objClassDependencies.add(instance.getString("insClass"));
                // Handle is the instance class and its parent key, e.g. "C P"; the instance's own
                // key is not part of it.
                String metadataHandle = instance.getString("insClass") + " " +
                        instance.getString("parentInsKey");
                // pxHistoryReference is recorded as the key column name for audit rows.
                batchExecutor.addToBatch(getPreparedValues(instance, instance.getString("insClass"),
                        metadataHandle, false, null, "pxHistoryReference", dataProvider));
            }
            batchSize = batchExecutor.getBatchSize();
            if (batchSize == 0) {
                return true;
            }
            insertedRows = batchExecutor.executeBatch();
            return (batchSize == insertedRows.length);
        } catch (DatabaseException dbe) {
            oLog.error(String.format("Execution of batch failed due to %s", dbe.getMessage
                    ()), dbe);
            return false;
        }
    }

    /**
     * Sets prepared values for insKeys and does batch insert
     * @param startIndex
     * @param batchInsertSize
     * @param instanceList
     * @param classesInHierarchy
     * @param dataProvider
     * @return
     */
    private boolean executeBatchForHistoryClass(int startIndex, int batchInsertSize,
                                               List<StringMap> instanceList, Set<String> classesInHierarchy,
                                               PRDataProviderForModules dataProvider, Set<String> objClassDependencies) {
        int batchSize = 0;
        int insertedRows[];
        INativeSQLBatchExecutor batchExecutor = getInsertbatchExecutor(dataProvider, false);
        if ( batchExecutor == null) {
            return false;
        }
        try {
            for (int instanceIndex = startIndex; instanceIndex < instanceList.size() &&
                    (instanceIndex < ((startIndex + batchInsertSize))); instanceIndex++) {
                StringMap instance = instanceList.get(instanceIndex);
                // Only instances whose class is in the hierarchy set get a history row.
                if (classesInHierarchy.contains(instance.getString("insClass"))) {
                    // Resolved per instance through the class map; see getHistoryClassName for how
                    // the name is chosen.
                    String historyClassName = getHistoryClassName(instance.getString("insClass"),
                            dataProvider);
                    objClassDependencies.add(historyClassName);
                    // Handle combines instance class, instance key and history class, e.g. "C K
                    // History-C".
                    String metadataHandle = instance.getString("insClass") + " " +
                            instance.getString("insKey") + " " + historyClassName;
                    // pxHistoryForReference is recorded as the key column name for history rows.
                    batchExecutor.addToBatch(getPreparedValues(instance, historyClassName, metadataHandle,
                            false, null, "pxHistoryForReference", dataProvider));
                }
            }
            batchSize = batchExecutor.getBatchSize();
            if (batchSize == 0) {
                return true;
            }
            insertedRows = batchExecutor.executeBatch();
            return (batchSize == insertedRows.length);
        } catch (DatabaseException dbe) {
            oLog.error(String.format("Execution of batch failed due to %s", dbe.getMessage
                    ()), dbe);
            return false;
        }
    }

    /**
     * Returns prepared values that need to be set for the passed instance
     * @param instance
     * @param className
     * @param metadataHandle
     * @param includeSearchIndexName
     * @param searchIndexName
     * @param keyColumnName
     * @param dataProvider
     * @return
     */
    private Map<String,String> getPreparedValues(StringMap instance, String className, String metadataHandle,
                                                 boolean includeSearchIndexName, String searchIndexName, String keyColumnName, PRDataProviderForModules dataProvider) {
        // Maps each placeholder token to a value; the tokens are the ones bound to columns in
        // getInsertbatchExecutor, so the two methods must agree.
        Map<String,String> preparedValues = new HashMap<>();
        preparedValues.put("[:1]", instance.getString("insKey"));
        preparedValues.put("[:2]", className);
        preparedValues.put("[:3]", "Archive-Ready");
        preparedValues.put("[:4]", "Data-ArchivalMetadata");
        // Metadata pzInsKey is the upper-cased metadata class name followed by the handle, e.g.
        // "DATA-ARCHIVALMETADATA C K P".
        preparedValues.put("[:5]", "Data-ArchivalMetadata".toUpperCase() + " " + metadataHandle);
        preparedValues.put("[:6]", getTableName(className, dataProvider));
        preparedValues.put("[:7]", getSchemaName(className, dataProvider));
        // Rows inserted through these batches get pyIsParent "0", unlike the "1" written by
        // insertBatchOfCasesToBeArchived.
        preparedValues.put("[:8]", "0");
        preparedValues.put("[:9]", keyColumnName);
        // Parent key is read from the row's "parentInsKey" entry in every case, even where the
        // handle used the immediate parent.
        preparedValues.put("[:10]", instance.getString("parentInsKey"));
        preparedValues.put("[:11]", metadataHandle);
        // The twelfth value is only added when the executor's statement has the matching column.
        if (includeSearchIndexName) {
            preparedValues.put("[:12]", searchIndexName);
        }
        return preparedValues;
    }

    /**
     * A batch executor is created which can be used for batch inserts
     * @param dataProvider
     * @return
     */
    private INativeSQLBatchExecutor getInsertbatchExecutor(PRDataProviderForModules dataProvider,
                                                           boolean includeSearchIndexName) {
        // Builds a parameterized INSERT for metadata whose values are the placeholder tokens
        // filled from getPreparedValues, with pxCommitDateTime set by the database function.
        INativeSQLBuilder insertQuerybuilder = dataProvider.getNativeSQLBuilder();
        INativeSQLBatchExecutor batchExecutor = null;
        try {
            // Query-only mode is set before the insert is defined; the same builder object is
            // later handed to both executeNativeSQL and createNativeSQLBatch.
            insertQuerybuilder.setQueryOnlyMode(true)
                    .insertIntoClass("Data-ArchivalMetadata")
                    .insertForColumnsWithValues(new InsertField[]
                            {NativeSQL.insertFieldWithValue("pyInsKey", "[:1]")})
                    .insertForColumnsWithValues(new InsertField[]
                            {NativeSQL.insertFieldWithValue("pyObjClass", "[:2]")})
                    .insertForColumnsWithValues(new InsertField[]
                            {NativeSQL.insertFieldWithValue("pyArchiveStatus", "[:3]")})
                    .insertForColumnsWithValues(new InsertField[]
                            {NativeSQL.insertFieldWithValue("pxObjClass", "[:4]")})
                    .insertForColumnsWithValues(new InsertField[]
                            {NativeSQL.insertFieldWithFunction("pxCommitDateTime",
                                    NativeSQL.function("CurrentDateTime"))})
                    .insertForColumnsWithValues(new InsertField[]
                            {NativeSQL.insertFieldWithValue("pzInsKey", "[:5]")})
                    .insertForColumnsWithValues(new InsertField[]
                            {NativeSQL.insertFieldWithValue("pyTableName", "[:6]")})
                    .insertForColumnsWithValues(new InsertField[]
                            {NativeSQL.insertFieldWithValue("pySchemaName", "[:7]")})
                    .insertForColumnsWithValues(new InsertField[]
                            {NativeSQL.insertFieldWithValue("pyIsParent", "[:8]")})
                    .insertForColumnsWithValues(new InsertField[]
                            {NativeSQL.insertFieldWithValue("pyKeyColumnName", "[:9]")})
                    .insertForColumnsWithValues(new InsertField[]
                            {NativeSQL.insertFieldWithValue("pyParentInsKey", "[:10]")})
                    .insertForColumnsWithValues(new InsertField[]
                            {NativeSQL.insertFieldWithValue("pxInsName", "[:11]")})
                    .setMaxRecords(0);
            // Adds the search index column as the twelfth value only when requested, matching
            // includeSearchIndexName in getPreparedValues.
            if (includeSearchIndexName) {
                insertQuerybuilder.insertForColumnsWithValues(new InsertField[]
                        {NativeSQL.insertFieldWithValue("pySearchIndexName", "[:12]")})
                        ;
            }
            // Passes the query-only builder to the provider first, then turns that same builder
            // into the batch executor.
            dataProvider.executeNativeSQL(insertQuerybuilder);
            batchExecutor = dataProvider.createNativeSQLBatch(insertQuerybuilder);
        } catch (DatabaseException e) {
            oLog.error("Error while creating builder for inserts", e);
        }
        return batchExecutor;
    }

    /**
     * Marks metadata rows as Archived-Shared for attachments, and their link rows, that are
     * referenced from more than one place, starting from the given link instances.
     */
    public boolean updateStatusForSharedAttachments(List<String> linkAttachInstances, PRDataProviderForModules dataProvider)
            throws DatabaseException {
        // A null or empty list needs no queries and counts as success.
        if (linkAttachInstances == null || linkAttachInstances.isEmpty()) {
            return true;
        }

        // First CTE: social-attachment links whose target is linked at least twice among the given
        // instances, with their source column included.
        INativeSQLBuilder socialAttachmentsCte = getAttachmentsBuilder(linkAttachInstances, true, dataProvider);
        // Second CTE: shared non-social links combined with social links that are not shared
        // within one conversation, built on top of the first CTE.
        INativeSQLBuilder attachmentsReferencesCte = getAttachmentReferencesCte(socialAttachmentsCte, linkAttachInstances, dataProvider);
        // Projects the link row's own key under the alias pxLinkedRefTo so it lines up with the
        // main query's single column in the UNION.
        INativeSQLBuilder setQueryBuilder = dataProvider.getNativeSQLBuilder()
                .select(new ProjectionField[]{
                        NativeSQL.field("linkattach", "pzInsKey", "pxLinkedRefTo")
                })
                .from("Link-Attachment", "attachmentreferences", "linkattach");

        // Main query reads targets from the attachmentreferences CTE and unions them with the link
        // keys, so both the attachment targets and the link instances are marked.
        INativeSQLBuilder builder = dataProvider.getNativeSQLBuilder()
                .select(new ProjectionField[]{
                        NativeSQL.field("dataattach", "pxLinkedRefTo", "pxLinkedRefTo")
                })
                .from("Link-Attachment", "attachmentreferences", "dataattach")
                .addWithQuery(socialAttachmentsCte, "socialattachments")
                .addWithQuery(attachmentsReferencesCte, "attachmentreferences")
                .addSetQuery(setQueryBuilder, "linkattach")
                .setMaxRecords(0)
                .setOperationLogic("dataattach UNION linkattach");
        List<StringMap> attachSharedInstances = dataProvider.executeNativeSQL(builder);
        List<String> attachSharedInstancesList = new ArrayList<>();
        for (StringMap map : attachSharedInstances) {
            attachSharedInstancesList.add(map.getString("pxLinkedRefTo"));
        }
        // No shared references found means nothing to update, and that counts as success.
        if (attachSharedInstancesList.isEmpty()) {
            return true;
        }

        INativeSQLBuilder updateStatusBuilder = dataProvider.getNativeSQLBuilder();
        updateStatusBuilder.updateInClass("Data-ArchivalMetadata", "DA");
        updateStatusBuilder.updateForColumns(new UpdateField[]{NativeSQL.updateField("pyArchiveStatus", "Archived-Shared")});
        // All shared keys go into one IN filter without chunking.
        updateStatusBuilder.where(new Filter[]{NativeSQL.filter("A", "DA.pyInsKey", OperatorType.IN, attachSharedInstancesList.toArray(new String[attachSharedInstancesList.size()]))});
        updateStatusBuilder.filterLogic("A");
        updateStatusBuilder.setMaxRecords(0);
        List<StringMap> updateResults = dataProvider.executeNativeSQL(updateStatusBuilder);
        int updateCount = -1;
        if (updateResults != null) {
            updateCount = Integer.valueOf((String) updateResults.get(0).get("pxResultCount"));
        }
        // Returns true whenever the update returned a count. A null result leaves -1 and gives
        // false.
        return (updateCount > -1);
    }

    /**
     * Builds a query over link attachments whose target is referenced at least twice; isSocial
     * chooses whether targets must or must not start with the social-attachment prefix.
     */
    private INativeSQLBuilder getAttachmentsBuilder(List<String> linkAttachInstances, boolean isSocial, PRDataProviderForModules dataProvider) {
        // Inner subquery counts, per target, the given link instances pointing at it and keeps
        // targets with a count of at least 2 through the having filter.
        INativeSQLBuilder subQueryBuilder = dataProvider.getNativeSQLBuilder()
                .select(new ProjectionField[]{
                        NativeSQL.field("sr", "pxLinkedRefTo", "pxLinkedRefTo"),
                        NativeSQL.aggregateField(AggregateType.COUNT, "sr", "pxLinkedRefTo", "pxLinkedRefToCount"),
                })
                .from("Link-Attachment", "sr")
                .where(new Filter[]{
                        NativeSQL.filter("A", "sr.pxLinkedRefTo", isSocial? OperatorType.LIKE : OperatorType.NOTLIKE, "DATA-WORKATTACH-FILE PEGASOCIAL%", true),
                        NativeSQL.filter("B", "sr.pzInsKey", OperatorType.IN, linkAttachInstances.toArray(new String[linkAttachInstances.size()]))
                })
                .filterLogic("A AND B")
                .having(new Filter[]{
                    NativeSQL.havingFilter("A", "sr.pxLinkedRefTo", OperatorType.GTE, "2", AggregateType.COUNT, true)
                })
                .havingFilterLogic("A");

        // Outer query returns every Link-Attachment row pointing at one of those targets, not only
        // the given instances, by inner-joining on pxLinkedRefTo.
        INativeSQLBuilder attachmentsBuilder = dataProvider.getNativeSQLBuilder()
                .select(new ProjectionField[]{
                        NativeSQL.field("linkattach", "pxLinkedRefTo", "pxLinkedRefTo"),
                        NativeSQL.field("linkattach", "pzInsKey", "pzInsKey")
                })
                .from("Link-Attachment", "linkattach")
                .addInnerJoinSubReport(subQueryBuilder, "sr", "A", new Filter[]{
                        NativeSQL.filter("A", "linkattach.pxLinkedRefTo", OperatorType.EQ, "sr.pxLinkedRefTo", false)
                });
        // The social variant also projects the source, which the sa1/sa2 and pulse joins in
        // getAttachmentReferencesCte compare.
        if (isSocial) {
            attachmentsBuilder.select(new ProjectionField[]{
                    NativeSQL.field("linkattach", "pxLinkedRefFrom", "pxLinkedRefFrom")
            });
        }
        return attachmentsBuilder;
    }

    /**
     * Combines shared non-social links with social links from the socialattachments CTE whose
     * target is not in the sa1 set computed below.
     */
    private INativeSQLBuilder getAttachmentReferencesCte(INativeSQLBuilder socialAttachmentsCteBuilder,
                                                         List<String> linkAttachInstances,
                                                         PRDataProviderForModules dataProvider) {
        // Non-social variant; its outer alias linkattach is the name used in the UNION logic at
        // the end.
        INativeSQLBuilder builder = getAttachmentsBuilder(linkAttachInstances, false, dataProvider);
        // Correlated subquery: keys of post messages whose indirect object equals sa2's source,
        // used to match replies.
        INativeSQLBuilder replyBuilder = dataProvider.getNativeSQLBuilder()
                .select(new ProjectionField[]{
                        NativeSQL.field("reply", "pzInsKey", "pzInsKey")
                })
                .from("PegaSocial-Message", "reply")
                .where(new Filter[]{
                        NativeSQL.filter("A", "reply.pyVerb", OperatorType.EQ, "post", true),
                        NativeSQL.filter("B", "reply.pyIndirectObjectID", OperatorType.EQ, "sa2.pxLinkedRefFrom", false)
                })
                .filterLogic("A AND B");
        // sa1 targets: pairs of social links to the same target from different sources, where
        // sa1's source message is a post aimed at sa2's source or a reply to such a post.
        INativeSQLBuilder subQueryBuilder = dataProvider.getNativeSQLBuilder()
                .select(new ProjectionField[]{
                        NativeSQL.field("sa1", "pxLinkedRefTo", "pxLinkedRefTo")
                })
                .from("Link-Attachment", "socialattachments", "sa1")
                .join("sa2", "socialattachments", true, JoinType.INNER, "A AND B", new Filter[]{
                            NativeSQL.filter("A", "sa1.pxLinkedRefTo", OperatorType.EQ, "sa2.pxLinkedRefTo", false),
                            NativeSQL.filter("B", "sa1.pxLinkedRefFrom", OperatorType.NEQ, "sa2.pxLinkedRefFrom", false)
                })
                .join("pulse", "PegaSocial-Message", JoinType.INNER, "A AND ((B AND C) OR (D AND E))", new Filter[]{
                        NativeSQL.filter("A", "pulse.pzInsKey", OperatorType.EQ, "sa1.pxLinkedRefFrom", false),
                        NativeSQL.filter("B", "pulse.pyVerb", OperatorType.EQ, "post", true),
                        NativeSQL.filter("C", "pulse.pyIndirectObjectID", OperatorType.EQ, "sa2.pxLinkedRefFrom", false),
                        NativeSQL.filter("D", "pulse.pyVerb", OperatorType.EQ, "reply", true),
                        NativeSQL.subQueryFilter("E", "pulse.pyReplyTo", OperatorType.IN, "reply")
                })
                .addSubQuery(replyBuilder);
        // Projects pxLinkedRefTo then pzInsKey, the same columns in the same order as the
        // non-social query, which the UNION needs.
        INativeSQLBuilder setQueryBuilder = dataProvider.getNativeSQLBuilder()
                .select(new ProjectionField[]{
                        NativeSQL.field("UN", "pxLinkedRefTo", "pxLinkedRefTo")
                })
                .select(new ProjectionField[]{
                        NativeSQL.field("UN", "pzInsKey", "pzInsKey")
                })
                .from("Link-Attachment", "socialattachments", "UN")
                .where(new Filter[]{
                        NativeSQL.subQueryFilter("A", "UN.pxLinkedRefTo", OperatorType.NOTIN, "sa1")
                })
                .filterLogic("A")
                .addSubQuery(subQueryBuilder);
        // Attaches the social part as set query UN and unions it with the non-social rows under
        // the alias linkattach.
        builder.addSetQuery(setQueryBuilder,"UN");
        builder.setOperationLogic("linkattach UNION UN");
        return builder;
    }

    /**
     * Marks metadata rows as Archived-External when they belong to given link instances with a
     * storage type set, or to those links' targets.
     */
    public boolean updateStatusForExternalAttachments(List<String> linkAttachInstances, PRDataProviderForModules dataProvider)
            throws DatabaseException {
        // A null or empty list needs no query and counts as success.
        if (linkAttachInstances == null || linkAttachInstances.isEmpty()) {
            return true;
        }
        INativeSQLBuilder selectQueryBuilder = getExternalAttachmentBuilder(linkAttachInstances, dataProvider);
        INativeSQLBuilder updateStatusBuilder = dataProvider.getNativeSQLBuilder();
        updateStatusBuilder.updateInClass("Data-ArchivalMetadata", "DA");
        updateStatusBuilder.updateForColumns(new UpdateField[]{NativeSQL.updateField("pyArchiveStatus", "Archived-External")});
        // The subquery alias linkattach must match the first alias of
        // getExternalAttachmentBuilder's query.
        updateStatusBuilder.where(new Filter[]{NativeSQL.subQueryFilter("A", ".pyInsKey", OperatorType.IN, "linkattach")});
        updateStatusBuilder.addSubQuery(selectQueryBuilder);
        updateStatusBuilder.filterLogic("A");
        updateStatusBuilder.setMaxRecords(0);
        List<StringMap> updateResults = dataProvider.executeNativeSQL(updateStatusBuilder);
        int updateCount = -1;
        if (updateResults != null) {
            updateCount = Integer.valueOf((String) updateResults.get(0).get("pxResultCount"));
        }
        // True whenever the update returned a count, including zero; only a null result gives
        // false.
        return (updateCount > -1);
    }

    /**
     * Builds a UNION of the given link keys and their target keys, both limited to links whose
     * pxStorageType is not null.
     */
    private INativeSQLBuilder getExternalAttachmentBuilder(List<String> linkAttachInstances,
                                                           PRDataProviderForModules dataProvider) {
        INativeSQLBuilder setQueryBuilder = dataProvider.getNativeSQLBuilder();
        setQueryBuilder.select(new ProjectionField[]{
                NativeSQL.field("dataattach", "pxLinkedRefTo", "pxLinkedRefTo")
        })
                .from("Link-Attachment", "dataattach")
                .where(new Filter[]{
                        NativeSQL.filter("A", "dataattach.pzInsKey", OperatorType.IN, linkAttachInstances.toArray(new String[linkAttachInstances.size()])),
                        NativeSQL.filter("B", "dataattach.pxStorageType", OperatorType.ISNOTNULL, "", false)
                })
                .filterLogic("A AND B");
        INativeSQLBuilder linkAttachBuilder = dataProvider.getNativeSQLBuilder();
        // Projects the link key under the alias pxLinkedRefTo so both halves of the UNION share
        // one column name.
        linkAttachBuilder.select(new ProjectionField[]{
                NativeSQL.field("linkattach", "pzInsKey", "pxLinkedRefTo")
        })
                .from("Link-Attachment", "linkattach")
                .where(new Filter[]{
                        NativeSQL.filter("A", "linkattach.pzInsKey", OperatorType.IN, linkAttachInstances.toArray(new String[linkAttachInstances.size()])),
                        NativeSQL.filter("B", "linkattach.pxStorageType", OperatorType.ISNOTNULL, "", false)
                })
                .filterLogic("A AND B")
                .addSetQuery(setQueryBuilder,"dataattach")
                .setOperationLogic("linkattach UNION dataattach");
        return  linkAttachBuilder;
    }

    /**
     * Returns null when the class is not defined; a class with no group, or that is its own group,
     * gets "History-" plus its name without checking that it exists.
     */
    public String getHistoryClassName(String className, PRDataProviderForModules dataProvider) {
        String historyClassName = null;
        ClassDefinition classDef = dataProvider.getClassMap().getDefOrNull(className);
        if (classDef != null) {
            ClassDefinition classGroupDef = classDef.getClassGroup();
            if (classGroupDef == null || classGroupDef.getName().equals(className)) {
                // Construct the name with the History- prefix
                historyClassName = "History-" + className;
            } else {
                // For a class in another group, e.g. class "A-B" in group "A", the group's history
                // class "History-A" is used if defined, otherwise null.
                ClassDefinition classGroupHistory =
                        dataProvider.getClassMap().getDefOrNull("History-" + classGroupDef.getName());
                if (classGroupHistory != null) {
                    historyClassName = classGroupHistory.getName();
                }
            }
        }
        return historyClassName;
    }

    /**
     * Reads the class's table name from its definition; a DatabaseException is logged and null is
     * returned.
     */
    private String getTableName(String className, PRDataProviderForModules dataProvider) {
        String tableName = null;
        ClassDefinition classDef = dataProvider.getClassMap().getDefOrNull(className);
        try {
            tableName = classDef.getTable().getTableName();
        } catch (DatabaseException e) {
            oLog.error("Error while retrieving the table name ", e);
        }
        return tableName;
    }

    /**
     * Same lookup as getTableName, but keeps only the schema part of the fully qualified table
     * name; a DatabaseException is logged and null is returned.
     */
    private String getSchemaName(String className, PRDataProviderForModules dataProvider) {
        String schemaName = null;
        ClassDefinition classDef = dataProvider.getClassMap().getDefOrNull(className);
        try {
            // The schema is the part of the fully qualified table name before the first dot
            schemaName=classDef.getTable().getFullyQualifiedTableName().substring(0,classDef.getTable().getFullyQualifiedTableName().indexOf("."));
        } catch (DatabaseException e) {
            oLog.error("Error while retrieving the schema name ", e);
        }
        return schemaName;
    }

    /**
     * Returns metadata rows of the given class in Archived or Indexing-Failed status, each joined
     * to its case row so the listed case columns come back alongside, capped at fetchSize.
     */
    public List<StringMap> getCasesReadyForIndexing(String caseClass, int fetchSize, List<String> columnList, PRDataProviderForModules dataProvider) {
        INativeSQLBuilder casesToBeIndexed = dataProvider.getNativeSQLBuilder()
                .select(new ProjectionField[]{
                        NativeSQL.field("PC0", "pyInsKey", "pyInsKey"),
                        NativeSQL.field("PC0", "pzInsKey", "pzInsKey"),
                        NativeSQL.field("PC0", "pyFileLocation", "pyFileLocation"),
                        NativeSQL.field("PC0", "pyObjClass", "pyObjClass")
                });
        // Each extra column is read from the joined case row and projected under its own name.
        for (String column : columnList) {
            casesToBeIndexed.select(new ProjectionField[]{NativeSQL.field("CJ", column, column)});
        }
        casesToBeIndexed
                .from("Data-ArchivalMetadata", "PC0")
                .where(new Filter[]{
                        NativeSQL.filter("F1", "PC0.pyObjClass", OperatorType.EQ, caseClass, true),
                        NativeSQL.filter("F2", "PC0.pyArchiveStatus", OperatorType.IN, getListOfCaseStatusReadyForIndexing())
                })
                .join("CJ", caseClass, JoinType.INNER, "A" , new Filter[]{
                        NativeSQL.filter("A", "CJ.pzInsKey", OperatorType.EQ, "PC0.pyInsKey", false)
                })
                .setLimitSize(fetchSize)
                .filterLogic("F1 AND F2");
        return dataProvider.executeNativeSQL(casesToBeIndexed);
    }

    /**
     * Updates the status of insKeys during Indexing run
     * @param inskeyList
     * @param statusToBeUpdated
     * @param batchUpdateSize
     * @param isUpdateToArchiveFailed
     * @param dataProvider
     * @return
     * @throws DatabaseException
     */
    public boolean updateStatusDuringIndexing(String[] inskeyList,
                                              String statusToBeUpdated,
                                              int batchUpdateSize,
                                              boolean isUpdateToArchiveFailed,
                                              PRDataProviderForModules dataProvider) throws DatabaseException {
        // An empty key array needs no updates and counts as success.
        if (inskeyList.length == 0) {
            return true;
        }
        int updateCount = 0;
        INativeSQLBuilder updateStatusBuilder = null;
        // Chunks the keys by batchUpdateSize, choosing one of three builders per chunk.
        for (int index = 0; index < inskeyList.length; index += batchUpdateSize) {
            // The inconsistent-archive flag wins over the status value; only without it does
            // "Indexing-Ready" pick the pzInsKey-based builder.
            if (isUpdateToArchiveFailed) {
                updateStatusBuilder = getUpdateSQLBuilderForCasesWithInconsistentArchiveStatus(inskeyList, statusToBeUpdated, index, batchUpdateSize, dataProvider);
            } else if ("Indexing-Ready".equals(statusToBeUpdated)) {
                updateStatusBuilder = getReadyToIndexUpdateSQLBuilder(statusToBeUpdated, inskeyList, index, batchUpdateSize, dataProvider);
            } else {
                updateStatusBuilder = getUpdateStatusSQLBuilder(statusToBeUpdated, inskeyList, index, batchUpdateSize, dataProvider);
            }

            List<StringMap> updateResults = dataProvider.executeNativeSQL(updateStatusBuilder);
            if (updateResults != null) {
                updateCount += Integer.valueOf((String) updateResults.get(0).get("pxResultCount"));
            }
        }
        oLog.debug(String.format("Number of records updated with status [%s] during indexing : ", statusToBeUpdated) + updateCount);
        // Uses >= because the chosen updates can also match child rows through pyParentInsKey, so
        // more rows than keys may be updated.
        return (updateCount >= inskeyList.length);
    }

    /**
     * Retrieves cases for which some cases/associations are not in archived state
     * @param insKeys
     * @param dataProvider
     * @return
     */
    public List<StringMap> getParentCasesWithInconsistentArchiveStatus(String[] insKeys, PRDataProviderForModules dataProvider) {
        // Returns the distinct parent keys, among those given, that still have at least one
        // Archive-Ready metadata row under them.
        INativeSQLBuilder parentCases = dataProvider.getNativeSQLBuilder()
                .select(new ProjectionField[]{
                        NativeSQL.field("PC0", "pyParentInsKey", "pyParentInsKey")
                })
                .distinct()
                .from("Data-ArchivalMetadata", "PC0")
                .where(new Filter[]{
                        NativeSQL.filter("F1", "PC0.pyParentInsKey", OperatorType.IN, insKeys),
                        NativeSQL.filter("F2", "PC0.pyArchiveStatus", OperatorType.EQ,  "Archive-Ready" , true)
                })
                .filterLogic("F1 AND F2")
                .setMaxRecords(0);
        return dataProvider.executeNativeSQL(parentCases);
    }

    /**
     * At the time of indexing, update the status as per Indexing Run time
     * @param updatedStatus
     * @param inskeyList
     * @param startIndex
     * @param batchSize
     */
    private INativeSQLBuilder getUpdateStatusSQLBuilder(String updatedStatus, String[] inskeyList,
                                                        int startIndex, int batchSize, PRDataProviderForModules dataProvider)
            throws DatabaseException {
        // Copies the chunk into its own array for the IN filters.
        int endIndex = getEndIndex(inskeyList, startIndex, batchSize);
        String[] updateList = Arrays.copyOfRange(inskeyList, startIndex, endIndex);
        INativeSQLBuilder updateStatusBuilder = dataProvider.getNativeSQLBuilder();
        updateStatusBuilder.updateInClass("Data-ArchivalMetadata", "DA");
        updateStatusBuilder.updateForColumns(new UpdateField[]{NativeSQL.updateField("pyArchiveStatus", updatedStatus)});
        // Only Indexing-Failed gets an explanatory comment; other statuses leave pyComment
        // untouched.
        if ("Indexing-Failed".equals(updatedStatus)) {
            updateStatusBuilder.updateForColumns(new UpdateField[]{NativeSQL.updateField("pyComment", "Indexing failed due to FTSException occurred while adding document to index")});
        }
        // Updates the listed rows themselves (A), or child rows whose parent is listed, whose
        // class matches one of the non-indexed class prefixes and whose status is Archived or
        // Indexing-Failed.
        updateStatusBuilder.where(new Filter[]{
                NativeSQL.filter("A", "DA.pyInsKey", OperatorType.IN, updateList),
                NativeSQL.filter("B", "DA.pyParentInsKey", OperatorType.IN, updateList),
                NativeSQL.filter("C", "DA.pyObjClass", OperatorType.LIKE, getNonCandidateClassesForIndexing()),
                NativeSQL.filter("D", "DA.pyArchiveStatus", OperatorType.IN, getListOfCaseStatusReadyForIndexing())
        })
                .filterLogic("A OR (B AND C AND D)")
                .setMaxRecords(0);
        return updateStatusBuilder;
    }

    /**
     * Clamps the end to the array length; e.g. length 250, start 200, size 100 gives 250.
     */
    private int getEndIndex(String[] updateList, int startIndex, int batchSize) {
        int endIndex = startIndex + batchSize;
        if (endIndex >= updateList.length) {
            endIndex = updateList.length;
        }
        return endIndex;
    }

    /**
     * Appends the wildcard so the class name works as a prefix in a LIKE filter.
     */
    private String addSuffixForLikeClause(String className) {
        return className + "%";
    }

    /**
     * Returns list of such case types whose instances does not need indexing since metadata is NA
     * @return
     */
    private String[] getNonCandidateClassesForIndexing() {
        // Class prefixes for instances that are not indexed themselves; their rows follow their
        // parent's indexing status through getUpdateStatusSQLBuilder.
        return new String[]{
                addSuffixForLikeClause("PegaSocial-Message"),
                addSuffixForLikeClause("Link-Attachment"),
                addSuffixForLikeClause("History-"),
                addSuffixForLikeClause("Index-"),
                addSuffixForLikeClause("Data-WorkAttach"),
                addSuffixForLikeClause("Data-Corr"),
                addSuffixForLikeClause("FLAudit-")
        };
    }

    /**
     * Returns list of all preconditions of a case that are satisfied showing the case in archived state.
     * @return
     */
    private String[] getListOfCaseStatusReadyForIndexing() {
        // Statuses treated as ready for indexing, so failed attempts are picked up again on a
        // later run.
        return new String[]{
                "Archived",
                "Indexing-Failed"
        };
    }

    /**
     * Some cases and/or it's attachments are not archived due to inconsistent archive run.
     * Update their status to ArchiveFailed
     * @param inskeyList
     * @param updatedStatus
     * @param startIndex
     * @param batchSize
     * @param dataProvider
     * @return
     * @throws DatabaseException
     */
    private INativeSQLBuilder getUpdateSQLBuilderForCasesWithInconsistentArchiveStatus(String[] inskeyList,
                                                                                       String updatedStatus,
                                                                                       int startIndex, int batchSize,
                                                                                       PRDataProviderForModules dataProvider)
            throws DatabaseException {
        // Copies this chunk of parent keys into its own array.
        int endIndex = getEndIndex(inskeyList, startIndex, batchSize);
        String[] updateList = Arrays.copyOfRange(inskeyList, startIndex, endIndex);
        INativeSQLBuilder updateStatusBuilder = dataProvider.getNativeSQLBuilder();
        updateStatusBuilder.updateInClass("Data-ArchivalMetadata", "DA");
        // Matches on pyParentInsKey only; since cases inserted as parents carry their own key
        // there, the parent row is updated along with its children.
        updateStatusBuilder.updateForColumns(new UpdateField[]{NativeSQL.updateField("pyArchiveStatus", updatedStatus),
                NativeSQL.updateField("pyComment", "Archive failed due to inconsistent archive status for case(s) and thier associations during last archival run")})
                .where(new Filter[]{NativeSQL.filter("A", "DA.pyParentInsKey", OperatorType.IN, updateList)})
                .filterLogic("A")
                .setMaxRecords(0);
        return updateStatusBuilder;
    }

    /**
     * Returns set of preconditions of a case that are satisfied showing the case in archived state.
     * @return
     */
    private String[] getListOfCaseStatusAfterArchival() {
        return new String[]{
                "Archived",
                "Archive-Ready"
        };
    }

    /**
     * Method to check existence of any archived class metadata record
     *
     * @param aInstanceHandle, dataProvider PRDataProviderForModules
     * @return
     */
    public boolean isArchived(String aInstanceHandle, PRDataProviderForModules dataProvider) {
        // A blank handle is rejected with an exception instead of running a query.
        if (StringUtils.isBlank(aInstanceHandle)) {
            throw new IllegalArgumentException("A blank handle has been specified.");
        }
        // Existence check on pyInsKey with any status; the limit of 1 stops at the first match.
        INativeSQLBuilder queryBuilder = dataProvider.getNativeSQLBuilder();
        queryBuilder.select(new ProjectionField[]{
                NativeSQL.field("cases","pyInsKey", "pyInsKey")
        })
                .from("Data-ArchivalMetadata", "cases")
                .where(new Filter[]{
                        NativeSQL.filter("A", "pyInsKey", OperatorType.EQ, aInstanceHandle, true)
                })
                .filterLogic("A")
                .setLimitSize(1);
        List<StringMap> results = dataProvider.executeNativeSQL(queryBuilder);
        return results != null && !results.isEmpty();
    }

    /**
     * Method to get the dependencies of a given class
     * @param className
     * @param dataProvider
     * @return
     */
    public List<StringMap> getClassDependencies(String className, PRDataProviderForModules dataProvider) {
        // Returns the dependency rows recorded for the given class, each with the class name and
        // the dependent object class.
        INativeSQLBuilder queryBuilder = dataProvider.getNativeSQLBuilder()
                .select(new ProjectionField[]{
                        NativeSQL.field("PC0", "pyClassName", "pyClassName"),
                        NativeSQL.field("PC0", "pyObjClass", "pyObjClass")
                })
                .from("Data-ArchivalClassDependency", "PC0")
                .where(new Filter[]{
                        NativeSQL.filter("A", "pyClassName", OperatorType.EQ, className, true)
                })
                .filterLogic("A");
        return dataProvider.executeNativeSQL(queryBuilder);
    }

    /**
     * Inserts into Data-ArchivalClassDependency table the passed set of dependencies and their mapping to the class
     * @param dependencies
     * @param className
     * @param batchInsertSize
     * @param dataProvider
     * @return
     */
    public boolean insertToClassDependency(List<String> dependencies, String className, int batchInsertSize,
                                           PRDataProviderForModules dataProvider) {
        // An empty list counts as success and needs no executor.
        if (dependencies.isEmpty()) {
            return true;
        }
        boolean executionStatus = true;
        // Chunks the dependencies and stops at the first failing chunk; earlier chunks stay
        // inserted.
        for (int startIndex = 0; startIndex < dependencies.size(); startIndex += batchInsertSize) {
            if (! executeClassDependencyBatch(startIndex, batchInsertSize, className, dependencies, dataProvider)) {
                executionStatus = false;
                break;
            }
        }
        return executionStatus;
    }

    /**
     * Prepares a batch executor with a statement to insert class dependency records
     * @param dataProvider
     * @return
     */
    private INativeSQLBatchExecutor getClassDependencyInsertBatchExecutor(PRDataProviderForModules dataProvider) {
        // Parameterized insert for class dependency rows, with pxCommitDateTime set by the
        // database; it is prepared the same way as getInsertbatchExecutor.
        INativeSQLBuilder insertQuerybuilder = dataProvider.getNativeSQLBuilder();
        INativeSQLBatchExecutor batchExecutor = null;
        try {
            insertQuerybuilder.setQueryOnlyMode(true)
                    .insertIntoClass("Data-ArchivalClassDependency")
                    .insertForColumnsWithValues(new InsertField[]
                            {NativeSQL.insertFieldWithValue("pzInsKey", "[:1]")})
                    .insertForColumnsWithValues(new InsertField[]
                            {NativeSQL.insertFieldWithValue("pyClassName", "[:2]")})
                    .insertForColumnsWithValues(new InsertField[]
                            {NativeSQL.insertFieldWithValue("pyObjClass", "[:3]")})
                    .insertForColumnsWithValues(new InsertField[]
                            {NativeSQL.insertFieldWithValue("pxObjClass", "[:4]")})
                    .insertForColumnsWithValues(new InsertField[]
                            {NativeSQL.insertFieldWithFunction("pxCommitDateTime",
                                    NativeSQL.function("CurrentDateTime"))})
                    .insertForColumnsWithValues(new InsertField[]
                            {NativeSQL.insertFieldWithValue("pxInsName", "[:5]")})
                    .setMaxRecords(0);
            dataProvider.executeNativeSQL(insertQuerybuilder);
            batchExecutor = dataProvider.createNativeSQLBatch(insertQuerybuilder);
        } catch (DatabaseException e) {
            // Logs and returns null, which executeClassDependencyBatch treats as a failed chunk.
            oLog.error("Error while creating builder for inserts", e);
        }
        return batchExecutor;
    }

    /**
     * Sets prepared statement values for the insKeys in this batch and then executes them
     * @param startIndex
     * @param batchInsertSize
     * @param caseType
     * @param dependencies
     * @param dataProvider
     * @return
     */
    private boolean executeClassDependencyBatch(int startIndex, int batchInsertSize, String caseType, List<String> dependencies,
                                                PRDataProviderForModules dataProvider) {
        int batchSize = 0;
        int insertedRows[];
        INativeSQLBatchExecutor batchExecutor = getClassDependencyInsertBatchExecutor(dataProvider);
        if (batchExecutor == null) {
            return false;
        }
        try {
            // Queues one row per dependency in the chunk's range.
            for (int i = startIndex; i < dependencies.size() && (i < ((startIndex + batchInsertSize))); i++) {
                String className = dependencies.get(i);
                // For case type "C" and dependency "X", pxInsName is "C X" and pzInsKey is
                // "DATA-ARCHIVALCLASSDEPENDENCY C X".
                String pxInsName = caseType + " " + className;
                String pzInsKey = "Data-ArchivalClassDependency".toUpperCase() +
                        " " + pxInsName;
                batchExecutor.addToBatch(getClassDependencyPreparedValues(caseType, className, pzInsKey, pxInsName,
                        dataProvider));
            }
            batchSize = batchExecutor.getBatchSize();
            insertedRows = batchExecutor.executeBatch();
            // Success means the result array length equals the number of queued rows.
            return (batchSize == insertedRows.length);
        } catch (DatabaseException dbe) {
            oLog.error(String.format("Execution of batch failed due to %s", dbe.getMessage()), dbe);
            return false;
        }
    }

    /**
     * Prepares the map of all params in the prepared statement which need to be set during execution
     * @param caseType
     * @param className
     * @param dataProvider
     * @return
     */
    private Map<String,String> getClassDependencyPreparedValues(String caseType, String className,
                                                                String pzInsKey, String pxInsName, PRDataProviderForModules dataProvider) {
        // Placeholder tokens here must match those bound in getClassDependencyInsertBatchExecutor.
        Map<String,String> preparedValues = new HashMap<>();
        preparedValues.put("[:1]", pzInsKey);
        preparedValues.put("[:2]", caseType);
        preparedValues.put("[:3]", className);
        preparedValues.put("[:4]", "Data-ArchivalClassDependency");
        preparedValues.put("[:5]", pxInsName);
        return preparedValues;
    }

    private INativeSQLBuilder getReadyToIndexUpdateSQLBuilder(String updatedStatus,
                                                              String[] inskeyList,
                                                              int startIndex, int batchSize,
                                                              PRDataProviderForModules dataProvider)
            throws DatabaseException {
        // Unlike the other indexing updates, this one matches the metadata row's own pzInsKey, so
        // callers must pass metadata keys, not case keys.
        int endIndex = getEndIndex(inskeyList, startIndex, batchSize);
        String[] updateList = Arrays.copyOfRange(inskeyList, startIndex, endIndex);
        INativeSQLBuilder updateStatusBuilder = dataProvider.getNativeSQLBuilder();
        updateStatusBuilder.updateInClass("Data-ArchivalMetadata", "DA");
        updateStatusBuilder.updateForColumns(new UpdateField[]{NativeSQL.updateField("pyArchiveStatus", updatedStatus)});
        updateStatusBuilder
                .where(new Filter[]{
                        NativeSQL.filter("A", "DA.pzInsKey", OperatorType.IN, updateList)
                })
                .filterLogic("A")
                .setMaxRecords(0);
        return updateStatusBuilder;
    }

}
