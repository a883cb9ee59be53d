/*
 * Tracks full-text reindex and sync runs as rows of the Log-Cluster-FTSIndex class and moves those
 * rows through their status lifecycle. Callers use the singleton returned by get().
 * addIndexingLogIfIsNotAlreadyInProgress takes a named database lock, looks for open rows whose
 * operation matches the pattern from getOperationType, and inserts a new OpenInProgress row only
 * when none is found. Later calls move rows to CancelInProgress, Resolved-Cancelled,
 * Resolved-Error or Resolved-Completed through native SQL updates, matched by operation pattern,
 * node ID or instance key. Query methods report open or cancelling rows and the latest entry by
 * commit time.
 */
package com.lanritec.platform.pegasearch.internal.dao;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.priv.database.sqlgen.NativeSQL;
import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.SortType;
import com.lanritec.pegarules.priv.search.nextgen.IndexMode;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.database.RuleSaveNotSupportedException;
import com.lanritec.pegarules.pub.database.LockManager;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.indexer.internal.IndexUtils;
import com.lanritec.platform.pegasearch.internal.Delayer;

import java.util.List;
import java.util.Optional;

/**
 * This class provides a way to update log-cluster-ftsindex.
 * <b>CAUTION:</b> Use it only for internal contract!
 *
 */
@SuppressWarnings("PMD.GodClass")
public class LogClusterTableDAO {

    /**
     * Column name for the owning node, used when rows are written and in the node filter of
     * resolveIndexEntry, so both sides refer to the same column.
     */
    private static final String PY_NODE_ID = "pyNodeID";
    private static final String VERSION = ModuleVersion.register("$Id: LogClusterTableDAO.java 203850 2016-07-18 05:22:54Z jsample $");

    private static final LogHelper oLog = new LogHelper("PegaSearch.SearchManager.LogClusterTableDAO");

    /**
     * Status lifecycle: a row starts as OpenInProgress, a cancel request can move it to
     * CancelInProgress, and it ends in one of the Resolved- states. Several queries below use the
     * literals "OpenInProgress" and "CancelInProgress" rather than these constants, so the two
     * must stay equal.
     */
    public static final String STATUS_COMPLETED = "Resolved-Completed";
    public static final String STATUS_CANCELLED = "Resolved-Cancelled";
    public static final String STATUS_CANCEL_INPROGRESS = "CancelInProgress";
    public static final String STATUS_ERROR = "Resolved-Error";
    public static final String STATUS_INPROGRESS = "OpenInProgress";
    public static final String ERROR_MSG_CANCELLED = "Status has been reset from cancel operation";
    public static final String ERROR_MSG_CANCELLED_FAILED = "Cancel operation was not successful";

    /**
     * Created eagerly at class load; with the private constructor, get() is the only way to reach
     * an instance, so the delayer below is shared by every caller.
     */
    private static final LogClusterTableDAO INSTANCE = new LogClusterTableDAO();

    /**
     * Used only to pause between failed lock attempts in tryToAcquireLock.
     */
    private final Delayer delayer = Delayer.createActive();

    private LogClusterTableDAO() {
        // please hide the constructor
    }

    public static LogClusterTableDAO get() {
        return INSTANCE;
    }

    /**
     * Returns the saved row when one was created, and empty when an open row of the same kind
     * already exists or when a DatabaseException is thrown inside the try block.
     */
    public Optional<ClipboardPage> addIndexingLogIfIsNotAlreadyInProgress(final IndexMode mode,
                                                                          final List<String> classes,
                                                                          final PRDataProviderForModules prDataProvider,
                                                                          final PRThread thread,
                                                                          final String indexName,
                                                                          final boolean isSyncOp) {
        final LockManager lockManager = thread.getDatabase().getLockManager();
        try {
            // Blocks until the lock is held; there is no upper limit on how long this waits.
            tryToAcquireLock(lockManager);
            try {
                return maybeAddIndexingLog(mode, classes, prDataProvider, thread, indexName, isSyncOp);
            } finally {
                // Released in finally so that an exception during the check or the insert does not
                // leave the named lock held for other callers.
                lockManager.unlock("LOG_CLUSTER_FTSINDEXLock", false);
            }
        } catch (final DatabaseException ex) {
            oLog.warnForced("Exception while acquiring a lock: LOG_CLUSTER_FTSINDEXLock", ex);
            return Optional.empty();
        }
    }

    /**
     * Retries without end, sleeping 5000 ms after each failed attempt. Once more than 60 attempts
     * have failed, roughly five minutes, a warning is logged after every further failure: the 61st
     * failure makes tryCounter 61, which passes the > 60 test, and so does each later one.
     */
    private void tryToAcquireLock(final LockManager lockManager) throws DatabaseException {
        int tryCounter = 0;
        final int sleepTime = 5000; // mseconds
        while (!acquireLock(lockManager)) {
            tryCounter++;
            delayer.sleep(sleepTime);
            if (tryCounter > 60) {
                oLog.warnForced("Waiting for lock on: %s", "LOG_CLUSTER_FTSINDEXLock");
            }
        }
    }

    private boolean acquireLock(final LockManager lockManager) throws DatabaseException {
        // Only a return code of 1 counts as acquired; any other code makes the caller sleep and
        // try again.
        return lockManager.acquireLock("LOG_CLUSTER_FTSINDEXLock", false, new HashStringMap()) == 1;
    }

    private Optional<ClipboardPage> maybeAddIndexingLog(final IndexMode mode,
                                                        final List<String> classes,
                                                        final PRDataProviderForModules prDataProvider,
                                                        final PRThread thread,
                                                        final String indexName,
                                                        final boolean isSyncOp) {
        // The index name and the sync flag shape the LIKE pattern, so an open Sync row does not
        // block a ReIndex run and the reverse.
        final List<StringMap> indexingInProgressEntriesForType = getIndexingInProgressEntriesForType(thread, indexName, prDataProvider, isSyncOp);
        final boolean indexingAlreadyInProgress = !indexingInProgressEntriesForType.isEmpty();
        if (!indexingAlreadyInProgress) {
            // The check above and this insert both run while the lock is held, so two concurrent
            // callers cannot both see no open row and both insert one.
            return Optional.of(addIndexingLog(mode, classes, thread, indexName, isSyncOp));
        } else { // just log as warning and return empty
            oLog.warnForced("Already existing OpenInProgress entries in table Log-Cluster-FTSIndex"
                    + " for index: '%s' and operation: '%s'", indexName, isSyncOp ? "Sync"
                    : "ReIndex");
            return Optional.empty();
        }
    }

    /**
     * Adds Log-Cluster-FTSIndex entries when indexing is triggered.
     *
     * @param mode    Index mode (ALL,EXCLUDE,INCLUDE) for which indexing to
     *                be triggered
     * @param classes Class names to include or exclude
     * @param thread  current thread
     */
    @SuppressWarnings("PMD.LoggerIsNotStaticFinal")
    @VisibleForTesting
    public ClipboardPage addIndexingLog(final IndexMode mode, final List<String> classes, final PRThread thread, final String indexName,
                                        final boolean isSyncOp) {

        // This status page is common for Batch and Sync
        final String status = STATUS_INPROGRESS;
        // The node page supplies the system name and node ID, and the requestor page supplies the
        // user name and identifier.
        final ClipboardPage processPage = thread.getNodePage(); // Node
        final ClipboardPage requestorPage = thread.getRequestorPage();
        final String currentTime = thread.getDateTimeUtils().getCurrentTimeStamp();
        String userName = requestorPage.getString("pxUserName");
        String userId = requestorPage.getString("pxUserIdentifier");
        final String sysName = processPage.getString("pxSystemName");
        String operation = isSyncOp ? "Sync-" + indexName : "ReIndex-" + indexName;
        // If either value is blank, both become "System", so the name and the identifier on the
        // row always come from the same source.
        if (StringUtils.isBlank(userName) || StringUtils.isBlank(userId)) {
            userName = "System";
            userId = "System";
        }

        final ClipboardPage statusPage = thread.createPage("Log-Cluster-FTSIndex", "");

        statusPage.putString("pyStatusWork", status);
        statusPage.putString("pyOperation", operation);
        // Stored upper-cased so that the node filter in resolveIndexEntry, which also upper-cases
        // its value, finds this row.
        statusPage.putString(PY_NODE_ID, processPage.getString("pxSystemNodeID").toUpperCase());
        statusPage.putString("pxCreateOpName", userName);
        statusPage.putString("pxUpdateOpName", userName);
        statusPage.putString("pxCreateOperator", userId);
        statusPage.putString("pxUpdateOperator", userId);
        statusPage.putString("pxCreateSystemID", sysName);
        statusPage.putString("pxUpdateSystemID", sysName);
        statusPage.putString("pxCreateDateTime", currentTime);
        statusPage.putString("pxUpdateDateTime", currentTime);
        // Written first as the reindex label and then overwritten below for sync runs, so only one
        // label survives.
        statusPage.putString("pyLabel", "Re-indexing of " + indexName + "- classes started by " + userId);
        if (isSyncOp) {
            statusPage.putString("pyLabel", "Syncing of " + indexName + "- classes started by " + userId);
        }
        final String classList;
        // Every mode other than ALL and INCLUDE is described as an exclude list.
        if (IndexMode.ALL == mode) {
            classList = "All Classes";
        } else if (IndexMode.INCLUDE == mode) {
            classList = "Include List : " + classes.toString();
        } else {
            classList = "Exclude List : " + classes.toString();

        }
        // The cut keeps the stored value at 255 characters: a 300-character list becomes its first
        // 252 characters plus "...", which is 255.
        if (classList.length() > 255) { // MAX length allowed on description property
            statusPage.putString("pyDescription", classList.substring(0, 252) + "...");
        } else {
            statusPage.putString("pyDescription", classList);
        }

        // A failed save is only logged. The page is still returned, so a caller can receive a row
        // that was never written and that later lookups will not find.
        try {
            thread.getDatabase().save(statusPage, false, false);
        } catch (final PRRuntimeException e) {
            oLog.error("Failed to create Log-Cluster-FTSIndex instance", e);
        }
        return statusPage;
    }

    /**
     * Updates the log time in the input status page
     *
     * @param statusPage The ClipboardPage instance of
     *                   Log-Cluster-FTSIndex
     * @param thread     current thread
     */
    public void updateIndexingLog(final ClipboardPage statusPage, final PRThread thread) {

        // Refreshes only the update timestamp and saves the whole page again. A failed save is
        // logged and not rethrown.
        final String currentTime = thread.getDateTimeUtils().getCurrentTimeStamp();
        statusPage.putString("pxUpdateDateTime", currentTime);

        try {
            thread.getDatabase().save(statusPage, false, false);
        } catch (final PRRuntimeException e) {
            oLog.error("Failed to update Log-Cluster-FTSIndex instance ", e);
        }
    }

    /**
     * Reads every row of the class and sorts descending on the sixth selected column,
     * pxCommitDateTime, so the first result is the most recently committed entry. The column
     * number 6 must follow any change to the select list. Returns null when there are no rows.
     */
    public StringMap getLastIndexRequestEntry(final PRThread thread, final PRDataProviderForModules dataProvider) {
        final INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder()).setSecurityEnabled(false)
                .select(NativeSQL.field("PC0", "pyLabel", "pyLabel"),
                        NativeSQL.field("PC0", "pyOperation", "pyOperation"),
                        NativeSQL.field("PC0", "pyDescription", "pyDescription"),
                        NativeSQL.field("PC0", "pyStatusWork", "pyStatusWork"),
                        NativeSQL.field("PC0", "pxCreateOperator", "pxCreateOperator"),
                        NativeSQL.field("PC0", "pxCommitDateTime", "pxCommitDateTime"),
                        NativeSQL.field("PC0", "pyErrorMessage", "pyErrorMessage"),
                        NativeSQL.field("PC0", PY_NODE_ID, "pyNodeId"))
                .from("Log-Cluster-FTSIndex", "PC0")
                .where(NativeSQL.filter("A", "PC0.pxObjClass", OperatorType.EQ, "Log-Cluster-FTSIndex", true)).filterLogic("A")
                .orderBy(new SortType[]{SortType.DESC}, 6);

        final List<StringMap> results = dataProvider.executeNativeSQL(queryBuilder, thread);
        if (!results.isEmpty()) {
            return results.get(0);
        } else {
            return null;
        }

    }

    @VisibleForTesting
    public void resolveIndexEntry(final PRThread thread, final PRDataProviderForModules dataProvider, final boolean isSync) {
        // A null index name makes getOperationType return the bare "Sync%" or "ReIndex%" pattern,
        // so every open or cancelling row of that kind, for any index, becomes Resolved-Cancelled.
        resolveIndexEntryAsCancelledForType(thread, null, dataProvider, isSync);
    }

    /**
     * First step of a cancel: only OpenInProgress rows of the matching operation are flagged
     * CancelInProgress, and rows already cancelling are left as they are.
     */
    public void resolveIndexEntryAsCancelledInProgressForType(final PRThread thread, final String indexName,
                                                              final PRDataProviderForModules dataProvider, final boolean isSync) {
        final String op = getOperationType(indexName, isSync);

        try {
            final INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder())
                    .setSecurityEnabled(false)
                    .updateInClass("Log-Cluster-FTSIndex")
                    .updateForColumns(NativeSQL.updateField("pyStatusWork", STATUS_CANCEL_INPROGRESS), NativeSQL.updateField("pyErrorMessage", ERROR_MSG_CANCELLED))
                    .where(NativeSQL.filter("A", "pyOperation", OperatorType.LIKE, op, true), NativeSQL.filter("B", "pyStatusWork", OperatorType.EQ, "OpenInProgress", true))
                    .filterLogic("A AND B");
            dataProvider.executeNativeSQL(queryBuilder, thread);
        } catch (final RuleSaveNotSupportedException e) {
            oLog.error("Error while re-setting the batch/sync indexing entry", e);
        }
    }

    /**
     * Finishes a cancel: matching rows that are still open or already cancelling both become
     * Resolved-Cancelled with the reset message.
     */
    public void resolveIndexEntryAsCancelledForType(final PRThread thread, final String indexName, final PRDataProviderForModules dataProvider, final boolean isSync) {
        final String op = getOperationType(indexName, isSync);

        try {
            final INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder())
                    .setSecurityEnabled(false)
                    .updateInClass("Log-Cluster-FTSIndex")
                    .updateForColumns(NativeSQL.updateField("pyStatusWork", STATUS_CANCELLED), NativeSQL.updateField("pyErrorMessage", ERROR_MSG_CANCELLED))
                    .where(NativeSQL.filter("A", "pyOperation", OperatorType.LIKE, op, true),
                            NativeSQL.filter("B", "pyStatusWork", OperatorType.EQ, "OpenInProgress", true), NativeSQL.filter("C", "pyStatusWork", OperatorType.EQ, "CancelInProgress", true))
                    .filterLogic("A AND (B OR C)");
            dataProvider.executeNativeSQL(queryBuilder, thread);
        } catch (final RuleSaveNotSupportedException e) {
            oLog.error("Error while re-setting the batch/sync indexing entry", e);
        }
    }

    /**
     * Uses the same match as the cancel path but marks rows Resolved-Error with the failed-cancel
     * message.
     */
    public void resolveIndexEntryAsErrorForType(final PRThread thread, final String indexName, final PRDataProviderForModules dataProvider, final boolean isSync) {
        final String op = getOperationType(indexName, isSync);

        try {
            final INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder())
                    .setSecurityEnabled(false)
                    .updateInClass("Log-Cluster-FTSIndex")
                    .updateForColumns(NativeSQL.updateField("pyStatusWork", STATUS_ERROR), NativeSQL.updateField("pyErrorMessage", ERROR_MSG_CANCELLED_FAILED))
                    .where(NativeSQL.filter("A", "pyOperation", OperatorType.LIKE, op, true),
                            NativeSQL.filter("B", "pyStatusWork", OperatorType.EQ, "OpenInProgress", true), NativeSQL.filter("C", "pyStatusWork", OperatorType.EQ, "CancelInProgress", true))
                    .filterLogic("A AND (B OR C)");
            dataProvider.executeNativeSQL(queryBuilder, thread);
        } catch (final RuleSaveNotSupportedException e) {
            oLog.error("Error while re-setting the batch/sync indexing entry", e);
        }
    }

    /**
     * Targets a single row by instance key. The update time comes from the thread clock, while the
     * commit time comes from the database function CurrentDateTime, which is the column
     * getLastIndexRequestEntry sorts on.
     */
    public void resolveIndexEntryAsCompleteForType(final PRThread thread, final PRDataProviderForModules dataProvider, final String pzInsKey) {
        final String currentTime = thread.getDateTimeUtils().getCurrentTimeStamp();

        try {
            final INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder())
                    .setSecurityEnabled(false)
                    .updateInClass("Log-Cluster-FTSIndex")
                    .updateForColumns(NativeSQL.updateField("pyStatusWork", STATUS_COMPLETED),
                            NativeSQL.updateField("pxUpdateDateTime", currentTime),
                            NativeSQL.updateFieldWithFunction("pxCommitDateTime", NativeSQL.function("CurrentDateTime")))
                    .where(NativeSQL.filter("A", "pzInsKey", OperatorType.EQ, pzInsKey, true))
                    .filterLogic("A");

            dataProvider.executeNativeSQL(queryBuilder, thread);
        } catch (final RuleSaveNotSupportedException e) {
            oLog.error("Error while re-setting the batch/sync indexing entry", e);
        }
    }

    /**
     * Sets the given status and message on this node's open Sync or ReIndex rows. A blank nodeid
     * falls back to the current node. The result is true only when executeNativeSQL returns a
     * non-null, non-empty list. It is false on an empty result or on
     * RuleSaveNotSupportedException.
     */
    public boolean resolveIndexEntry(final PRThread thread, final String status, final String message, final String nodeid, final PRDataProviderForModules dataProvider) {
        String nodeId = nodeid;
        if (StringUtils.isBlank(nodeId)) {
            // Upper-cased here and again in the filter, to match the upper-cased IDs written by
            // addIndexingLog.
            nodeId = thread.getNodePage().getString("pxSystemNodeID").toUpperCase();
        }
        try {
            final INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder())
                    .setSecurityEnabled(false)
                    .updateInClass("Log-Cluster-FTSIndex")
                    .updateForColumns(NativeSQL.updateField("pyStatusWork", status), NativeSQL.updateField("pyErrorMessage", message))
                    .where(NativeSQL.filter("A", PY_NODE_ID, OperatorType.EQ, nodeId.toUpperCase(), true), NativeSQL.filter("B", "pyStatusWork", OperatorType.EQ, "OpenInProgress", true),
                            NativeSQL.filter("C", "pyOperation", OperatorType.LIKE, "Sync%", true),
                            NativeSQL.filter("D", "pyOperation", OperatorType.LIKE, "ReIndex%", true)).filterLogic("A AND B AND (C OR D)");
            final List<StringMap> results = dataProvider.executeNativeSQL(queryBuilder, thread);
            if (null == results || results.isEmpty()) {
                return false;
            }
            return true;
        } catch (final RuleSaveNotSupportedException e) {
            oLog.error("Error while re-setting the batch/sync indexing entry", e);
        }
        return false;
    }


    /**
     * With a null index name and the sync flag false, this checks for any open ReIndex row of any
     * index.
     */
    @VisibleForTesting
    boolean isIndexingInProgress(final PRThread thread, final PRDataProviderForModules dataProvider) {
        return !getIndexingInProgressEntriesForType(thread, null, dataProvider, false).isEmpty();
    }

    /**
     * Selects only the node ID of each open row whose operation matches the pattern; callers in
     * this class only test whether the list is empty.
     */
    public List<StringMap> getIndexingInProgressEntriesForType(final PRThread thread, final String indexName, final PRDataProviderForModules dataProvider, final boolean isSync) {
        final String op = getOperationType(indexName, isSync);
        final INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder())
                .setSecurityEnabled(false)
                .select(NativeSQL.field("QP", "pyNodeID", "pyNodeId"))
                .from("Log-Cluster-FTSIndex", "QP")
                .where(NativeSQL.filter("A", "QP.pyStatusWork", OperatorType.EQ, STATUS_INPROGRESS, true), NativeSQL.filter("B", "QP.pyOperation", OperatorType.LIKE, op, true))
                .filterLogic("A AND B");

        return dataProvider.executeNativeSQL(queryBuilder, thread);
    }

    /**
     * True when at least one row of the matching operation is waiting in CancelInProgress.
     */
    public boolean isIndexingCancelInProgressForType(final PRThread thread, final String indexName, final PRDataProviderForModules dataProvider, final boolean isSync) {
        return !getIndexingCancelInProgressForType(thread, indexName, dataProvider, isSync).isEmpty();
    }

    /**
     * Same shape as the in-progress query, but filters on CancelInProgress and also returns each
     * row's instance key.
     */
    private List<StringMap> getIndexingCancelInProgressForType(final PRThread thread, final String indexName, final PRDataProviderForModules dataProvider, final boolean isSync) {
        final String op = getOperationType(indexName, isSync);

        final INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder())
                .setSecurityEnabled(false)
                .select(NativeSQL.field("QP", "pyNodeID", "pyNodeId"), NativeSQL.field("QP", "pzInsKey", "pzInsKey"))
                .from("Log-Cluster-FTSIndex", "QP")
                .where(NativeSQL.filter("A", "QP.pyStatusWork", OperatorType.EQ, STATUS_CANCEL_INPROGRESS, true),
                        NativeSQL.filter("C", "QP.pyOperation", OperatorType.LIKE, op, true))
                .filterLogic("A AND C");

        return dataProvider.executeNativeSQL(queryBuilder, thread);
    }

    /**
     * Lists open rows of both Sync and ReIndex kinds across all indexes, with the node and the
     * operation of each.
     */
    public List<StringMap> getIndexingInProgressEntries(final PRThread thread, final PRDataProviderForModules dataProvider) {
        final INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder())
                .setSecurityEnabled(false)
                .select(NativeSQL.field("QP", "pyNodeID", "pyNodeId"), NativeSQL.field("QP", "pyOperation", "pyOperation"))
                .from("Log-Cluster-FTSIndex", "QP")
                .where(NativeSQL.filter("A", "QP.pyStatusWork", OperatorType.EQ, STATUS_INPROGRESS, true), NativeSQL.filter("B", "QP.pyOperation", OperatorType.LIKE, "Sync%", true),
                        NativeSQL.filter("C", "QP.pyOperation", OperatorType.LIKE, "ReIndex%", true))
                .filterLogic("A AND (B OR C)");

        return dataProvider.executeNativeSQL(queryBuilder, thread);
    }


    /**
     * Builds the pattern for pyOperation filters. A null or blank name keeps the wildcard, for
     * example "Sync%". A name that IndexUtils.isOOTBIndex accepts is appended whole, for example
     * "ReIndex-" plus that name. Any other non-blank name becomes "work-" if it starts with "work"
     * and "data-" otherwise. Apart from the null case, the result carries no wildcard, so LIKE
     * compares it as whole text.
     */
    private String getOperationType(final String indexName, final boolean isSync) {
        String op = isSync ? "Sync%" : "ReIndex%";
        String objectHolderIndexName = indexName;
        if (!StringUtils.isBlank(objectHolderIndexName) && !IndexUtils.isOOTBIndex(objectHolderIndexName)) {
            objectHolderIndexName = objectHolderIndexName.startsWith("work") ? "work-" : "data-";
        }
        // A blank but non-null name skips the mapping above yet still passes this test, so it is
        // appended as is with no wildcard.
        if (objectHolderIndexName != null) {
            op = isSync ? "Sync-" + objectHolderIndexName : "ReIndex-" + objectHolderIndexName;
        }
        return op;
    }

}
