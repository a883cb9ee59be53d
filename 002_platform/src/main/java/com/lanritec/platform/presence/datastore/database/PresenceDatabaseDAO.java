/*
 * Reads and writes operator presence data stored as session rows and as rows of custom category
 * classes, always scoped to this node's cluster id. Session inserts, updates, deletes and cleanups
 * are built with native SQL builders. Most of them run through
 * executeQueryWithClusterIdWhereClause, which appends a ClusterId filter and then calls
 * executeQuery, which switches off the security policy before the provider runs the statement.
 * Reads that need custom attributes use a select-query creator instead: it LEFT JOINs the custom
 * class to the sessions class, stages parameter values on a temporary clipboard page that is
 * removed afterwards, and runs through executeRDB, which adds its own ClusterId filter. Several
 * rows for one operator are then merged into a single record that holds the highest state and the
 * earliest logged-in time among the ACTIVE rows.
 */
package com.lanritec.platform.presence.datastore.database;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.pegarules.data.external.dictionary.EngineClassDefinition;
import com.lanritec.pegarules.data.external.rd.model.SubReport;
import com.lanritec.pegarules.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.pegarules.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.pegarules.data.external.sqlgeneration.FieldInfo;
import com.lanritec.pegarules.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.pegarules.data.external.sqlgeneration.FilterImpl;
import com.lanritec.pegarules.data.external.sqlgeneration.JoinClause;
import com.lanritec.pegarules.data.external.sqlgeneration.JoinClauseImpl;
import com.lanritec.pegarules.data.external.sqlgeneration.JoinInfo;
import com.lanritec.pegarules.data.external.sqlgeneration.JoinInfoImpl;
import com.lanritec.pegarules.data.external.sqlgeneration.SQLConstants;
import com.lanritec.pegarules.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.pegarules.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.pegarules.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.pegarules.exec.external.util.TenantIdentifier;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.PegaDatabase;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.priv.database.sqlgen.NativeSQL;
import com.lanritec.pegarules.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.pegarules.priv.database.sqlgen.model.Filter;
import com.lanritec.pegarules.priv.database.sqlgen.model.InsertField;
import com.lanritec.pegarules.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.pegarules.priv.database.sqlgen.model.UpdateField;
import com.lanritec.pegarules.priv.presence.PresenceRuntimeException;
import com.lanritec.pegarules.pub.PRException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.BadClassDefinitionException;
import com.lanritec.pegarules.pub.database.BadInputException;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.database.RuleSaveNotSupportedException;
import com.lanritec.pegarules.pub.presence.OperationType;
import com.lanritec.pegarules.pub.presence.PresenceException;
import com.lanritec.pegarules.pub.presence.PresenceQueryClause;
import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.pegarules.pub.presence.PresenceStandardAttributes;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.PRDateFormat;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.presence.InvalidPresenceQueryException;
import com.lanritec.platform.presence.PresenceRecordInternal;
import com.lanritec.platform.presence.query.PresenceQueryOperationHelper;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Built by injection with the tenant mode and cluster id fixed at construction; later queries read
 * those values rather than asking the provider again, except where getPresenceRecord re-checks the
 * multi-tenant flag.
 */
public class PresenceDatabaseDAO {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * One logger category shared by every method here, used for both debug tracing of SQL and error
   * reports.
   */
  private static final LogHelper oLog = new LogHelper("Database_Presence");

  /**
   * Parent of all presence classes: validateCustomCategory only accepts its descendants, and
   * getAllCustomCategoryClasses walks its concrete descendants.
   */
  public static final String OP_TOP_CLASS_NAME = "Data-OperatorPresence-";
  /**
   * Together with the sessions class, this is one of the two standard classes that
   * isStandardPresenceClass excludes from being used as a custom category.
   */
  public static final String OP_OPERATOR_CLASS_NAME = OP_TOP_CLASS_NAME + "Operator";
  /**
   * The class whose table holds one row per requestor session; almost every native query in this
   * class selects from, updates or deletes from it.
   */
  public static final String OP_SESSIONS_CLASS_NAME = OP_TOP_CLASS_NAME + "Session";
  /**
   * Alias given to the joined custom category class; join conditions and the pzPVStream projection
   * refer to the custom table through it.
   */
  public static final String CUSTOM_CATEGORY_ALIAS = "CustomCategoryAlias";

  /**
   * Column that receives the insert key built in insertSessionRecord from the upper-cased class
   * name and requestor id.
   */
  public static final String sInsKey = "pzInsKey";

  public static final String sCreateDateTime = "pxCreateDateTime";
  public static final String sUpdateDateTime = "pxUpdateDateTime";
  public static final String sObjClass = "pxObjClass";

  public static final String sRequestorId = "pzRequestorId";
  public static final String sNodeId = "pxNodeId";
  public static final String sClusterId = "pxClusterId";
  public static final String sDevice = "pxDevice";
  public static final String sState = "pxState";
  public static final String sIsPassivated = "pxIsPassivated";

  /**
   * Alias of the sessions class in every query; qualify prefixes columns with it so filters stay
   * unambiguous once a custom class is joined.
   */
  public static final String Session_Q = "SESS";
  public static final String sTenantID = "pzTenantId";


  /**
   * Regex for a literal "{}" pair, used to split a right-hand value into several operands; for
   * example "a{}b{}c" splits into three values, each becoming its own filter operand.
   */
  public static final String CLAUSE_DELMITER_REGEX = "\\{\\}";

  private PRDataProviderForModules mPRDataProvider;
  /**
   * Supplies the current thread on every call, so clipboard pages, the database and the requestor
   * always come from the calling thread rather than one captured at construction.
   */
  private Supplier<PRThread> mThreadProvider;
  /**
   * Stored at construction but not read by any method shown here.
   */
  private DataGridLockController mDataGridLockController;
  /**
   * Captured once at construction; controls the tenant column in mSessionFields, tenant filters
   * and tenant join conditions.
   */
  private boolean isMT = false;

  /**
   * Projection shared by the session-list queries; built once in initialize because its last entry
   * depends on isMT.
   */
  private ProjectionField[] mSessionFields;
  /**
   * Projection used by buildQuery, holding exactly the three columns that
   * consolidateOperatorRecord needs to build OperatorRecord instances.
   */
  private ProjectionField[] mOperatorRecordFields;

  /**
   * Cluster id taken from service discovery; it is written into inserted rows and saved custom
   * pages, and used as the ClusterId filter value, so rows from other clusters are never read or
   * changed.
   */
  public String mClusterId;

  /**
   * The constructor must set isMT before calling initialize, because initialize reads it to choose
   * the tenant projection.
   */
  @Inject
  public PresenceDatabaseDAO(PRDataProviderForModules aPRDataProvider, Supplier<PRThread> aThreadProvider, ServiceDiscovery serviceDiscovery, DataGridLockController aDataGridLockController) {
    mPRDataProvider = aPRDataProvider;
    mThreadProvider = aThreadProvider;
    mDataGridLockController = aDataGridLockController;
    isMT = aPRDataProvider.isMultiTenantEnvironment();
    mClusterId = serviceDiscovery.getPegaServiceClusterIdentifier();
    initialize();
  }

  private void initialize() {
    // In single-tenant mode the table is not assumed to have a tenant column, so the default
    // shared tenant name is projected as a literal under pzTenantId; SessionRecord then sees the
    // same key in both modes.
    mSessionFields = new ProjectionField[] {
          NativeSQL.field(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName(),
              PresenceStandardAttributes.OPERATOR_ID.getColumnName()),
          NativeSQL.field(Session_Q, sRequestorId, sRequestorId),
          NativeSQL.field(Session_Q, sState, sState),
          NativeSQL.field(Session_Q, sNodeId, sNodeId),
          NativeSQL.field(Session_Q, sDevice, sDevice),
          NativeSQL.field(Session_Q, sIsPassivated, sIsPassivated),
          isMT ? NativeSQL.field(Session_Q, sTenantID, sTenantID) : NativeSQL.literalField(Session_Q, TenantIdentifier.oDefaultShared.getTenantName(), sTenantID, ColumnType.TEXT)
    };
    mOperatorRecordFields = new ProjectionField[] {
          NativeSQL.field(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName(),
              PresenceStandardAttributes.OPERATOR_ID.getColumnName()),
          NativeSQL.field(Session_Q, sState, sState),
          NativeSQL.field(Session_Q, PresenceStandardAttributes.LOGGED_IN_TIME.getColumnName(),
              PresenceStandardAttributes.LOGGED_IN_TIME.getColumnName())
    };
  }

  /**
   * Joins an alias and a column with a dot, e.g. qualify("SESS", "pzRequestorId") gives
   * "SESS.pzRequestorId".
   */
  private String qualify(String qualifier, String column) {
    return qualifier + "." + column;
  }

  /**
   * Returns a non-empty Optional on every path: a missing operator yields an OFFLINE record
   * instead of Optional.empty(). The "Standard" category goes through the native builder on the
   * sessions class; any other category is validated and read with a LEFT JOIN to that custom
   * class, so the custom attributes come back with the row.
   */
  public Optional<? extends PresenceRecord> getPresenceRecord(final String operatorId, final String tenantHash, final String customCategory) {
    // Filter logic naming the operator clause 'O' and, in multi-tenant mode, the tenant clause
    // 'T'; both branches below reuse this string, so the filter names they create must stay "O"
    // and "T".
    String token = "O";
    if (mPRDataProvider.isMultiTenantEnvironment()) {
      token = "O AND T";
    }

    // This check is an exact, case-sensitive match, unlike isStandardCategory; any other spelling
    // is passed to validateCustomCategory.
    if ("Standard".equals(customCategory)) {
      final List<PresenceQueryClause> clauses = new ArrayList<>();

      // Add operator id in the where clause
      final PresenceQueryClause operatorIdQuery = PresenceQueryClause.Builder.createEqualsClause('O', "Standard", "operatorId", operatorId, false);
      clauses.add(operatorIdQuery);

      // Add tenant qualifications
      if (mPRDataProvider.isMultiTenantEnvironment()) {
        final PresenceQueryClause tenantId = PresenceQueryClause.Builder.createEqualsClause('T', "Standard", "tenantHash", tenantHash, false);
        clauses.add(tenantId);
      }

      // No ACTIVE filter is added, so sessions in any state count. Tenant qualification on the
      // builder is off because the 'T' clause already limits the tenant. The consolidated list is
      // grouped by operator id, so get(0) is the merged record for this operator.
      final List<PresenceRecord> presenceRecords = queryOnStandardBasedOnTenantQualifier(token, clauses, false, false);

      // If no presence records for an operator are found, then consider operator as Offline
      if (presenceRecords.isEmpty()) {
        return getOfflinePresenceRecord(operatorId);
      }

      return Optional.of(presenceRecords.get(0));
    }

    // Throws InvalidPresenceQueryException before any SQL is built if the category is a standard
    // class or does not descend from the presence parent class.
    validateCustomCategory(customCategory);
    final SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();

    // Builder-level tenant qualification is turned off here; in multi-tenant mode the explicit "T"
    // filter below does the tenant restriction instead.
    sql.setbIsQryTenantQaulified(false);

    sql.addField(PresenceStandardAttributes.OPERATOR_ID.getColumnName(), PresenceStandardAttributes.OPERATOR_ID.getColumnName(), Session_Q);
    sql.addField(PresenceStandardAttributes.STATE.getColumnName(), PresenceStandardAttributes.STATE.getColumnName(), Session_Q);
    sql.addField(sCreateDateTime, sCreateDateTime, Session_Q);

    // The serialized stream column of the joined custom row; executeRDB asks for both stream and
    // columns, so the custom attributes come back on each result page.
    sql.addField("pzPVStream", "pzPVStream", CUSTOM_CATEGORY_ALIAS);

    sql.addClass(OP_SESSIONS_CLASS_NAME, Session_Q);

    final WhereClauseImpl whereClause = WhereClauseImpl.getInstance();
    // Joins on operator id and cluster id and, in multi-tenant mode, on tenant id, so a custom row
    // is attached only to sessions of the same operator in the same cluster and tenant.
    final JoinClause joinClause = buildJoinClause(customCategory, true);

    // The right-hand side is a reference resolved from the page named "getOPRecord" created below;
    // renaming either the page or the property breaks the lookup.
    whereClause.addFilter(new FilterImpl("O", new FieldInfoImpl(PresenceStandardAttributes.OPERATOR_ID.getColumnName(),
        PresenceStandardAttributes.OPERATOR_ID.getColumnName(), Session_Q),
        new FieldInfoImpl("{getOPRecord." + PresenceStandardAttributes.OPERATOR_ID.getColumnName() + "}", true),
        SQLConstants.FILTEROPERATORS.EQUAL));

    if (mPRDataProvider.isMultiTenantEnvironment()) {
      whereClause.addFilter(new FilterImpl("T", new FieldInfoImpl(sTenantID, sTenantID, Session_Q), new FieldInfoImpl("{getOPRecord.pzTenantId}", true), SQLConstants.FILTEROPERATORS.EQUAL));
    }
    whereClause.setFilterLogic(token);

    sql.setWhereClause(whereClause);
    sql.setJoinClause(joinClause);

    // Holds the values referenced by the filters above. The operator id is lower-cased to match
    // insertSessionRecord, which stores ids in lower case.
    final ClipboardPage inputPage = mThreadProvider.get().createPage("", "getOPRecord");
    inputPage.putString(sTenantID, tenantHash);
    inputPage.putString(PresenceStandardAttributes.OPERATOR_ID.getColumnName(), operatorId.toLowerCase());

    final List<PresenceRecordInternal> presenceRecords;
    try {
      presenceRecords = convertToPresenceRecords(executeRDB(sql, customCategory));
    } finally {
      // Removed in finally, so the temporary page leaves the clipboard even when the query or the
      // conversion throws.
      inputPage.removeFromClipboard();
    }

    // If no presence records for an operator are found, then consider operator as Offline
    Optional<PresenceRecordInternal> record = presenceRecords.stream().max(Comparator.comparing(PresenceRecord::getState, Comparator.comparingInt(PresenceRecord.State::getValue)));
    // The returned record carries the highest state value among all rows, while its logged-in time
    // comes from the earliest ACTIVE row. For example, ACTIVE rows logged in at 09:00 and 10:30
    // give 09:00; with no ACTIVE row the time is cleared to null.
    if(record.isPresent()) {
      Optional<PresenceRecordInternal> oldestLoggedPresenceRecord = presenceRecords.stream()
              .filter(r -> r.getState()== PresenceRecord.State.ACTIVE)
              .min(Comparator.comparing(rec -> PRDateFormat.parseInternalDateTime(rec.getLoggedInTime())));
      if (oldestLoggedPresenceRecord.isPresent()) {
        record.get().setLoggedInTime(oldestLoggedPresenceRecord.get().getLoggedInTime());
      } else {
        record.get().setLoggedInTime(null);
      }
      return record;
    } else {
      return getOfflinePresenceRecord(operatorId);
    }
  }

  /**
   * Used when nothing is stored for the operator; the logged-in time is null because an offline
   * operator has no login to report.
   */
  private Optional<PresenceRecord> getOfflinePresenceRecord(String operatorId) {
    return Optional.of(new PresenceRecordDatabase(new OperatorRecord(operatorId, PresenceRecord.State.OFFLINE, null)));
  }

  /**
   * Inserts one tenant-qualified session row with matching create and update timestamps. The
   * operator id is stored in lower case and the state as its integer value. The insert key is the
   * upper-cased class name, a space, and the upper-cased requestor id; for example requestor "h42"
   * gives "DATA-OPERATORPRESENCE-SESSION H42".
   */
  public void insertSessionRecord(SessionRecord sessionRecord) throws RuleSaveNotSupportedException {
    Date currentTime = new Date();
    StringBuilder keayBuilder = new StringBuilder();
    keayBuilder.append(OP_SESSIONS_CLASS_NAME.toUpperCase()).append(" ").append(sessionRecord.getRequestorID().toUpperCase());
    INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(true).insertForColumnsWithValues(
          new InsertField[] {
                NativeSQL.insertFieldWithValue(PresenceStandardAttributes.OPERATOR_ID.getColumnName(), sessionRecord.getOperatorID().toLowerCase()),
                NativeSQL.insertFieldWithValue(PresenceStandardAttributes.STATE.getColumnName(), String.valueOf(sessionRecord.getState().getValue())),
                NativeSQL.insertFieldWithValue(sDevice, sessionRecord.getDevice()),
                NativeSQL.insertFieldWithValue(sNodeId, sessionRecord.getNodeId()),
                NativeSQL.insertFieldWithValue(sIsPassivated, String.valueOf(sessionRecord.getIsPassivated())),
                NativeSQL.insertFieldWithValue(sRequestorId, sessionRecord.getRequestorID()),
                NativeSQL.insertFieldWithValue(sCreateDateTime, PRDateFormat.formatInternalDateTime(currentTime)),
                NativeSQL.insertFieldWithValue(sUpdateDateTime, PRDateFormat.formatInternalDateTime(currentTime)),
                NativeSQL.insertFieldWithValue(sObjClass, OP_SESSIONS_CLASS_NAME),
                NativeSQL.insertFieldWithValue(sInsKey, keayBuilder.toString()),
                NativeSQL.insertFieldWithValue(sClusterId, mClusterId)
    }).insertIntoClass(OP_SESSIONS_CLASS_NAME);
    // Runs through executeQuery directly rather than the cluster-id wrapper; the cluster id is
    // written as a column value instead of being used as a filter.
    executeQuery(nativeSqlBuilder);
  }

  /**
   * Looks up one session by requestor id without tenant qualification. If no row matches it
   * returns a SessionRecord over an empty map rather than null; if several match, only the first
   * is used.
   */
  public SessionRecord getSessionInformation(String requestorID) {
    INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(false).select(
          new ProjectionField[] {
                NativeSQL.field(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName(), PresenceStandardAttributes.OPERATOR_ID.getColumnName()),
                NativeSQL.field(Session_Q, sRequestorId, sRequestorId),
                NativeSQL.field(Session_Q, sState, sState),
                NativeSQL.field(Session_Q, sNodeId, sNodeId),
                NativeSQL.field(Session_Q, sDevice, sDevice),
                NativeSQL.field(Session_Q, sIsPassivated, sIsPassivated)}).from(OP_SESSIONS_CLASS_NAME, Session_Q).where(
          new Filter[] { NativeSQL.filter("A", qualify(Session_Q, sRequestorId),
                OperatorType.EQ, requestorID, true) }).filterLogic("A");
    // The builder's text form is logged only at debug level, before the cluster filter is
    // appended.
    oLog.debug(String.format("SQL Query %s", nativeSqlBuilder.toString()));
    List<StringMap> result = executeQueryWithClusterIdWhereClause(nativeSqlBuilder);
    oLog.debug("Records " + result);
    return result.isEmpty() ? new SessionRecord(new HashStringMap()) : new SessionRecord(result.get(0));
  }

  /**
   * Fetches the sessions of any listed requestor with a single IN filter, limited to this cluster
   * but not to a tenant; rows come back in the shape of mSessionFields.
   */
  public List<SessionRecord> getSessionRecords(List<String> requestorIds) {
    INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(false).select(mSessionFields).from(OP_SESSIONS_CLASS_NAME, Session_Q).where(
          new Filter[] { NativeSQL.filter("A", qualify(Session_Q, sRequestorId), OperatorType.IN, requestorIds.toArray(new String[requestorIds.size()])) })
                .filterLogic("A");

    List<StringMap> results = executeQueryWithClusterIdWhereClause(nativeSqlBuilder);
    // The identity map only widens each row to the type the SessionRecord constructor accepts.
    return results.stream()
                  .map(r -> r)
                  .map(SessionRecord::new)
                  .collect(Collectors.toList());
  }

  /**
   * Tenant-qualified lookup of every session of one operator in this cluster; the id is
   * lower-cased to match the stored form.
   */
  public List<SessionRecord> getOperatorSessionRecords(final String operatorId) {
    INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(true).select(mSessionFields).from(OP_SESSIONS_CLASS_NAME, Session_Q).where(
          new Filter[] { NativeSQL.filter("A", qualify(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName()), OperatorType.EQ, operatorId.toLowerCase(), true) })
                .filterLogic("A");

    List<StringMap> results = executeQueryWithClusterIdWhereClause(nativeSqlBuilder);
    return results.stream()
                  .map(r -> r)
                  .map(SessionRecord::new)
                  .collect(Collectors.toList());
  }

  /**
   * Deletes the operator's sessions in this cluster first, then its rows in every custom category
   * class. If the builder throws RuleSaveNotSupportedException, neither delete runs; the error is
   * logged and not rethrown.
   */
  public void deleteOperatorSessions(String operatorID) {
    try {
      INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(true).deleteFromClass(OP_SESSIONS_CLASS_NAME).where(
            new Filter[] { NativeSQL.filter("A", PresenceStandardAttributes.OPERATOR_ID.getColumnName(), OperatorType.EQ, operatorID.toLowerCase(), true) }).filterLogic("A");

      executeQueryWithClusterIdWhereClause(nativeSqlBuilder);
      deleteCustomCategoryClasses(operatorID);
    } catch (RuleSaveNotSupportedException e) {
      oLog.error("Error while deleting the operator presence sessions", e);
    }
  }

  /**
   * Updates the mutable session columns of the row matching the requestor id, refreshing the
   * update time; it is not tenant-qualified and the operator id is not checked.
   */
  public void updateSessionRecord(SessionRecord sessionRecord) throws RuleSaveNotSupportedException {
    INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(false).updateForColumns(
          new UpdateField[] {
                NativeSQL.updateField(PresenceStandardAttributes.STATE.getColumnName(), String.valueOf(sessionRecord.getState().getValue())),
                NativeSQL.updateField(sIsPassivated, String.valueOf(sessionRecord.getIsPassivated())),
                NativeSQL.updateField(sNodeId, sessionRecord.getNodeId()),
                NativeSQL.updateField(sUpdateDateTime, PRDateFormat.formatInternalDateTime(new Date())),
                NativeSQL.updateField(sObjClass, OP_SESSIONS_CLASS_NAME)
          }).where(
          new Filter[] {
                NativeSQL.filter("A", sRequestorId, OperatorType.EQ,
                      sessionRecord.getRequestorID(), true) }).filterLogic("A").updateInClass(OP_SESSIONS_CLASS_NAME);
    executeQueryWithClusterIdWhereClause(nativeSqlBuilder);
  }

  /**
   * The session row is deleted before the count check, so the check sees only the other sessions.
   * Custom attributes are removed only when the deleted session was the operator's last one in
   * this cluster.
   */
  public void deleteSessionRecord(SessionRecord sessionRecord) throws RuleSaveNotSupportedException {
    INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(true).deleteFromClass(OP_SESSIONS_CLASS_NAME).where(
          new Filter[] { NativeSQL.filter("A", sRequestorId, OperatorType.EQ,
                sessionRecord.getRequestorID(), true) }).filterLogic("A");
    executeQueryWithClusterIdWhereClause(nativeSqlBuilder);
    if(hasNoSessionsForOperator(sessionRecord.getOperatorID())) {
      deleteCustomCategoryClasses(sessionRecord.getOperatorID());
    }
  }

  @VisibleForTesting
  protected boolean hasNoSessionsForOperator(final String operatorId) {
    final INativeSQLBuilder countOfSessions = getNativeSQLBuilder(true).select(new ProjectionField[]{
          NativeSQL.aggregateField(AggregateType.COUNT, Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName(), qualify("CNT", PresenceStandardAttributes.OPERATOR_ID.getColumnName()))
    }).from(OP_SESSIONS_CLASS_NAME, Session_Q).where(
          new Filter[] { NativeSQL.filter("A", qualify(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName()), OperatorType.EQ,
                operatorId.toLowerCase(), true) }).filterLogic("A");

    List<StringMap> result = executeQueryWithClusterIdWhereClause(countOfSessions);

    // True only when exactly one aggregate row came back and its count reads "0"; any other result
    // shape is treated as "sessions still exist".
    return result.size() == 1 && "0".equals(result.get(0).getString(qualify("CNT", PresenceStandardAttributes.OPERATOR_ID.getColumnName())));
  }

  /**
   * Public entry point: tenant-qualified in multi-tenant mode and limited to ACTIVE sessions.
   */
  public List<PresenceRecord> queryOnStandard(String tokenString, List<PresenceQueryClause> whereClauses) {
    return queryOnStandardBasedOnTenantQualifier(tokenString, whereClauses, true, true);
  }

  /**
   * Returns one consolidated record per operator. isTenantQualified has effect only in
   * multi-tenant mode, and shouldAddActiveFilter adds an ACTIVE state filter named "ACTIVE".
   */
  private List<PresenceRecord> queryOnStandardBasedOnTenantQualifier(String tokenString, List<PresenceQueryClause> whereClauses,
                                                                     final boolean isTenantQualified,
                                                                     final boolean shouldAddActiveFilter) {
    final List<Filter> standardAttributeFilters = getStandardAttributeFilters(whereClauses);
    if (shouldAddActiveFilter) {
      standardAttributeFilters.add(NativeSQL.filter("ACTIVE", PresenceStandardAttributes.STATE.getColumnName(), OperatorType.EQ, new String[] { String.valueOf(PresenceRecord.State.ACTIVE.getValue()) }));
      // Extends the caller's logic with the new filter's name, e.g. "O AND T" becomes "O AND T AND
      // ACTIVE".
      tokenString += " AND ACTIVE";
    }
    // Builder-level tenant qualification applies only when the environment is multi-tenant and the
    // caller asked for it.
    final INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(isMT && isTenantQualified);

    buildQuery(tokenString, standardAttributeFilters, nativeSqlBuilder);

    List<StringMap> results = executeQueryWithClusterIdWhereClause(nativeSqlBuilder);
    return consolidateOperatorRecord(results);
  }

  /**
   * Turns each clause into a native filter named after its one-character identifier, so the
   * caller's token string can refer to it.
   */
  private List<Filter> getStandardAttributeFilters(List<PresenceQueryClause> whereClauses) {
    final List<Filter> standardAttributeFilters = new ArrayList<>();
    for (PresenceQueryClause clause : whereClauses) {
      // Maps the clause attribute name to its column through the standard attribute enum; this
      // path is only for standard attributes.
      String columnName =PresenceStandardAttributes.getEnum(clause.getAttributeName()).getColumnName();
      // The right-hand value is first rendered for SQL by the operation, then split on "{}" into
      // operands, then checked and converted by getValidValue for that column.
      standardAttributeFilters.add(NativeSQL.filter(clause.getQueryClauseIdentifier().toString(),
                                                    columnName,
                                                    OperatorType.enumOf(clause.getOperation().getOperatorString()),
                                                    PresenceStandardAttributes.getValidValue(columnName, clause.getOperation().rhsValueForSqlQuery(clause.getAttributeValue()).split(CLAUSE_DELMITER_REGEX))));
    }
    return standardAttributeFilters;
  }

  /**
   * Fills the given builder in place with the operator projection, the sessions class and the
   * filters, with tokenString as the filter logic.
   */
  private void buildQuery(String tokenString, List<Filter> standardAttributeFilters, INativeSQLBuilder nativeSqlBuilder) {
    Filter[] filters = new Filter[standardAttributeFilters.size()];

    nativeSqlBuilder.select(mOperatorRecordFields).from(OP_SESSIONS_CLASS_NAME, Session_Q).
          where(standardAttributeFilters.toArray(filters)).filterLogic(tokenString);
  }


  /**
   * Generic presence query: it joins customCategoryClass, returns rows for returnCategory and
   * always restricts to ACTIVE sessions. Both category names are upper-cased before use, and the
   * merged result has one record per operator.
   */
  public List<PresenceRecord> query(String tokenString, List<PresenceQueryClause> queryClauses, String returnCategory, String customCategoryClass) {
    SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();

    setFields(sql, returnCategory.toUpperCase());

    // Every filter value of this query is staged on this page under generated names; it must stay
    // on the clipboard until executeRDB returns.
    String queryValuesPageName = "queryOPRecord";
    ClipboardPage inputPage = mThreadProvider.get().createPage("", queryValuesPageName);
    List<PresenceRecordInternal> records;
    try {
      WhereClauseImpl whereClause = buildWhereClause(tokenString, queryClauses, inputPage);
      sql.setWhereClause(whereClause);

      JoinClause joinClause = buildJoinClause(customCategoryClass.toUpperCase(), true);
      sql.setJoinClause(joinClause);
      // In multi-tenant mode buildWhereClause adds its own TenantId filter, so builder-level
      // tenant qualification is switched off to avoid restricting the tenant twice.
      if(isMT)
        sql.setbIsQryTenantQaulified(false);
      records = convertToPresenceRecords(executeRDB(sql, returnCategory));
    } finally {
      inputPage.removeFromClipboard();
    }
    return consolidatePresenceRecords(records);
  }

  /**
   * Groups raw session rows by operator id; the order of the output list follows the map built by
   * groupingBy, not the row order.
   */
  private List<PresenceRecord> consolidateOperatorRecord(List<StringMap> results) {
    List<PresenceRecord> presenceRecords = new ArrayList<>();
    Map<String, List<OperatorRecord>> groupByRecords = results.stream()
                                                .map(r -> r)
                                                .map(OperatorRecord::new)
                                                .collect(Collectors.groupingBy(OperatorRecord::getOperatorID,
                                                                               Collectors.mapping(Function.identity(), Collectors.toList())));

    groupByRecords.forEach((k, v) -> {
      // get() cannot fail here because groupingBy never creates an empty group.
      OperatorRecord maxRecord = v.stream().max(Comparator.comparing(OperatorRecord::getState, Comparator.comparingInt(PresenceRecord.State::getValue))).get();
      // The earliest logged-in time among ACTIVE rows replaces the chosen record's time, and it
      // becomes null when the operator has no ACTIVE row.
      Optional<OperatorRecord> oldestOperatorRecord = v.stream().filter(r -> r.getState()== PresenceRecord.State.ACTIVE)
              .min(Comparator.comparing(rec -> PRDateFormat.parseInternalDateTime(rec.getLoggedInTime())));
      if (oldestOperatorRecord.isPresent()) {
        maxRecord.setLoggedInTime(oldestOperatorRecord.get().getLoggedInTime());
      } else {
        maxRecord.setLoggedInTime(null);
      }
      presenceRecords.add(new PresenceRecordDatabase(maxRecord));
    });
    return presenceRecords;
  }

  /**
   * Same merge as consolidateOperatorRecord, but it keeps the PresenceRecordInternal instance
   * itself, so any custom attributes page attached to the highest-state row is kept.
   */
  private List<PresenceRecord> consolidatePresenceRecords(List<PresenceRecordInternal> records) {
    List<PresenceRecord> consolidatedRecords = new ArrayList<>();
    Map<String, List<PresenceRecordInternal>> groupByRecords = records.stream()
          .collect(Collectors.groupingBy(PresenceRecord::getOperatorId,
                Collectors.mapping(Function.identity(), Collectors.toList())));

    groupByRecords.forEach((k, v) -> {
      PresenceRecordInternal maxRecord = v.stream().max(Comparator.comparing(PresenceRecord::getState, Comparator.comparingInt(PresenceRecord.State::getValue))).get();
      // Times are parsed to Date, the minimum is taken, and it is formatted back with
      // formatInternalDateTime, so the stored time is always in internal date-time form.
      Optional<Date> oldestLoggedInTime = v.stream().filter(r -> r.getState().equals(PresenceRecord.State.ACTIVE))
            .map(r -> PRDateFormat.parseAsDateTime(null, null, null, r.getLoggedInTime()))
            .min(Date::compareTo);
      if (oldestLoggedInTime.isPresent()) {
        maxRecord.setLoggedInTime(PRDateFormat.formatInternalDateTime(oldestLoggedInTime.get()));
      } else {
        maxRecord.setLoggedInTime(null);
      }
      consolidatedRecords.add(maxRecord);
    });
    return consolidatedRecords;
  }

  /**
   * A null page gives an empty list; otherwise each entry of the "pxResults" page list becomes one
   * record.
   */
  protected List<PresenceRecordInternal> convertToPresenceRecords(ClipboardPage resultPage) {
    List<PresenceRecordInternal> records = new ArrayList<>();
    if (resultPage != null) {
      ClipboardProperty resultEntry = resultPage.getProperty("pxResults");
      // Clipboard page lists are indexed from 1, so the loop runs from 1 up to and including
      // size().
      for (int index = 1; index <= resultEntry.size(); index++) {
        ClipboardPage operatorPage = resultEntry.getPageValue(index);
        records.add(createPresenceRecord(operatorPage));
      }
    }
    return records;
  }

  /**
   * Builds the record from operator id, state and logged-in time, then attaches the whole row page
   * so custom attribute values stay reachable.
   */
  private PresenceRecordInternal createPresenceRecord(ClipboardPage operatorPage) {
    String operatorId = operatorPage.getString(PresenceStandardAttributes.OPERATOR_ID.getColumnName());
    String operatorState = operatorPage.getString(PresenceStandardAttributes.STATE.getColumnName());
    String operatorLoggedInTime = operatorPage.getString(PresenceStandardAttributes.LOGGED_IN_TIME.getColumnName());

    PresenceRecordDatabase record = new PresenceRecordDatabase(new OperatorRecord(operatorId, operatorState, operatorLoggedInTime));
    record.setCustomAttributesPage(operatorPage);
    return record;
  }

  /**
   * Projects the standard columns, and pzPVStream only for a validated custom category. The
   * sessions class is added under its alias in both cases.
   */
  private void setFields(SQLSelectQueryCreator sql, String returnCategory) {
    sql.addField(PresenceStandardAttributes.OPERATOR_ID.getColumnName(), PresenceStandardAttributes.OPERATOR_ID.getColumnName(), Session_Q);
    sql.addField(PresenceStandardAttributes.STATE.getColumnName(), PresenceStandardAttributes.STATE.getColumnName(), Session_Q);
    sql.addField(PresenceStandardAttributes.LOGGED_IN_TIME.getColumnName(), PresenceStandardAttributes.LOGGED_IN_TIME.getColumnName(), Session_Q);

    if (!isStandardCategory(returnCategory)) {
      validateCustomCategory(returnCategory);
      sql.addField("pzPVStream", "pzPVStream", CUSTOM_CATEGORY_ALIAS);
    }
    sql.addClass(OP_SESSIONS_CLASS_NAME, Session_Q);
  }

  /**
   * Case-insensitive, so "STANDARD" and "standard" both count as the standard category.
   */
  private boolean isStandardCategory(final String returnCategory) {
    return returnCategory.equalsIgnoreCase("Standard");
  }

  /**
   * Builds the where clause with every value staged on inputPage instead of inlined. One counter
   * runs across all clauses, so names never repeat: for example, clauses with values "a{}b" and
   * "c" use attr1, attr2 and attr3, ACTIVE takes attr4, and in multi-tenant mode TenantId takes
   * attr5.
   */
  private WhereClauseImpl buildWhereClause(String tokenString, List<PresenceQueryClause> queryClauses, ClipboardPage inputPage) {
    final WhereClauseImpl whereClause = WhereClauseImpl.getInstance();
    String filterLogic = tokenString;

    final AtomicInteger inputPageAttributeValueCounter = new AtomicInteger(0);
    for (PresenceQueryClause clause : queryClauses) {
      String attributeName = clause.getAttributeName();
      String attributeValue = clause.getAttributeValue();
      String category = clause.getAttributeCategory();
      String classAlias = "";

      // Standard attributes are renamed to their column and read from the sessions class; custom
      // attributes keep their name and are read through the join alias of their validated
      // category.
      if (isStandardCategory(category)) {
        attributeName = PresenceStandardAttributes.getEnum(attributeName).getColumnName();
        classAlias = Session_Q;
        category = OP_SESSIONS_CLASS_NAME;
      } else {
        validateCustomCategory(category);
        classAlias = CUSTOM_CATEGORY_ALIAS;
      }

      // The database column type of the attribute becomes the type suffix of every generated
      // placeholder for this clause.
      final String attributeType = getAttributeType(attributeName, category);
      List<FieldInfo> fieldInfos = Arrays.asList(PresenceStandardAttributes.getValidValue(attributeName, clause.getOperation().rhsValueForSqlQuery(attributeValue).split(CLAUSE_DELMITER_REGEX)))
                                          .stream()
                                          .<FieldInfo>map(it -> getFieldInfo(attributeType, inputPage, inputPageAttributeValueCounter.incrementAndGet(), it))
                                          .collect(Collectors.toList());
      whereClause.addFilter(new FilterImpl(clause.getQueryClauseIdentifier().toString(), new FieldInfoImpl(attributeName, attributeName, classAlias), fieldInfos, PresenceQueryOperationHelper.convertOperationToSQlConstant(clause.getOperation())));
    }

    // Every query built here is limited to ACTIVE sessions, whatever clauses the caller passes.
    whereClause.addFilter(new FilterImpl("ACTIVE", new FieldInfoImpl(PresenceStandardAttributes.STATE.getColumnName(), PresenceStandardAttributes.STATE.getColumnName(), Session_Q),
          Arrays.<FieldInfo>asList(getFieldInfo("Integer", inputPage, inputPageAttributeValueCounter.incrementAndGet(), String.valueOf(PresenceRecord.State.ACTIVE.getValue()))), PresenceQueryOperationHelper.convertOperationToSQlConstant(OperationType.EQUALS)));
    // Appended after the caller's token, e.g. "A OR B" becomes "A OR B AND ACTIVE"; grouping
    // follows the SQL generator's precedence rules.
    filterLogic = filterLogic.concat(" AND ACTIVE");

    if (isMT) {
      // The tenant is taken from the current requestor, not from the caller, so a query cannot
      // reach another tenant's rows.
      whereClause.addFilter(new FilterImpl("TenantId", new FieldInfoImpl(sTenantID, sTenantID, Session_Q), getFieldInfo("Text", inputPage, inputPageAttributeValueCounter.incrementAndGet(), ((IPRRequestor) mThreadProvider.get().getRequestor()).getTenantIDHash()), SQLConstants.FILTEROPERATORS.EQUAL));
      inputPage.putString(sTenantID, ((IPRRequestor) mThreadProvider.get().getRequestor()).getTenantIDHash());
      filterLogic = filterLogic.concat(" AND TenantId");
    }

    whereClause.setFilterLogic(filterLogic);
    return whereClause;
  }

  /**
   * Looks up the column behind a property of a class and maps its JDBC type code to a type name. A
   * DatabaseException is logged and rethrown as the unchecked PresenceRuntimeException, so the
   * later get() is reached only after a value has been set.
   */
  @VisibleForTesting
  public String getAttributeType(final String property, final String className) {
    Optional<String> propertyType = Optional.empty();
    try {
      PegaDatabase databaseInstance = (PegaDatabase) mThreadProvider.get().getDatabase();
      final int columnType = databaseInstance.getColumnObjForProperty(className, property).getType();
      propertyType = Optional.of(databaseInstance.getBestPegaTypeForColumnType(columnType));
    } catch (DatabaseException dbEx) {
      oLog.error("Unable to get type for property %s", property, dbEx);
      throw new PresenceRuntimeException("Unable to get type for property " + property, dbEx);
    }
    return propertyType.get();
  }

  private FieldInfoImpl getFieldInfo(final String propertyType, final ClipboardPage inputPage,
                                     final int inputPageAttributeValueCounter, final String value) {
    // For page "queryOPRecord", counter 3 and type "Text": the property name is
    // "queryOPRecord.attr3", the placeholder is "{queryOPRecord.attr3 Text}", and the value is
    // stored under "queryOPRecord.attr3Text".
    final String propertyName = inputPage.getName() + ".attr" + inputPageAttributeValueCounter;
    final String inputPageAttributeName = "{" + propertyName + " " + propertyType + "}";
    inputPage.putString(propertyName + propertyType, value);
    // The true flag marks the field as a value reference rather than a column.
    return new FieldInfoImpl(inputPageAttributeName, true);
  }

  /**
   * A LEFT JOIN keeps sessions that have no row in the custom class, so those operators still
   * appear, with empty custom attributes.
   */
  protected JoinClause buildJoinClause(String customCategoryClass, boolean shallAddTenantQualification) {
    final JoinClauseImpl instance = JoinClauseImpl.getInstance();
    final FieldInfo joinFilterName = new FieldInfoImpl(PresenceStandardAttributes.OPERATOR_ID.getColumnName(), PresenceStandardAttributes.OPERATOR_ID.getColumnName(), Session_Q);
    final FieldInfo joinFilterValue = new FieldInfoImpl(PresenceStandardAttributes.OPERATOR_ID.getColumnName(), PresenceStandardAttributes.OPERATOR_ID.getColumnName(), CUSTOM_CATEGORY_ALIAS);

    final FieldInfo joinFilterNameCluster = new FieldInfoImpl(sClusterId, sClusterId, Session_Q);
    final FieldInfo joinFilterValueCluster = new FieldInfoImpl(sClusterId, sClusterId, CUSTOM_CATEGORY_ALIAS);

    final com.lanritec.pegarules.data.external.sqlgeneration.Filter joinFilter = new FilterImpl("A", joinFilterName, joinFilterValue, SQLConstants.FILTEROPERATORS.EQUAL);
    final com.lanritec.pegarules.data.external.sqlgeneration.Filter joinFilterCluster = new FilterImpl("ClusterId", joinFilterNameCluster, joinFilterValueCluster, SQLConstants.FILTEROPERATORS.EQUAL);

    // Conditions "A" and "ClusterId" are always added; "TenantId" is added only when the caller
    // asks for it and the environment is multi-tenant.
    JoinInfo joinInfo = getJoinInfo(customCategoryClass, CUSTOM_CATEGORY_ALIAS, "LEFT JOIN");
    joinInfo.addJoinCondition(joinFilter);
    joinInfo.addJoinCondition(joinFilterCluster);

    if (shallAddTenantQualification && isMT) {
      final FieldInfo joinFilterNameTenant = new FieldInfoImpl(sTenantID, sTenantID, Session_Q);
      final FieldInfo joinFilterValueTenant = new FieldInfoImpl(sTenantID, sTenantID, CUSTOM_CATEGORY_ALIAS);
      final com.lanritec.pegarules.data.external.sqlgeneration.Filter joinFilterTenant = new FilterImpl("TenantId", joinFilterNameTenant, joinFilterValueTenant, SQLConstants.FILTEROPERATORS.EQUAL);
      joinInfo.addJoinCondition(joinFilterTenant);
      // The logic string must list exactly the conditions added above, e.g. "A AND ClusterId AND
      // TenantId" in multi-tenant mode.
      joinInfo.setFilterLogic("A AND ClusterId AND TenantId");
    } else {
      joinInfo.setFilterLogic("A AND ClusterId");
    }

    ((JoinClause) instance).addJoinInfo(joinInfo);
    return (JoinClause) instance;
  }

  /**
   * Overload without tenant join conditions.
   */
  protected JoinClause buildJoinClause(String customCategoryClass) {
    return buildJoinClause(customCategoryClass, false);
  }

  /**
   * Protected factory for the join descriptor.
   */
  protected JoinInfoImpl getJoinInfo(String aClassName, String aPrefix,
                                     String aJoinType)
  {
    return new JoinInfoImpl(aClassName, aPrefix, aJoinType);
  }

  /**
   * Changes the caller's where clause by adding a ClusterId filter before running.
   * getWhereClause() must return a clause here, since it is dereferenced without a check.
   */
  @VisibleForTesting
  public ClipboardPage executeRDB(final SQLSelectQueryCreator sql, final String returnCategory) {
    StringBuilder filterLogicSB = new StringBuilder();
    if (StringUtils.isNotBlank(sql.getWhereClause().getFilterLogic())) {
      filterLogicSB.append(sql.getWhereClause().getFilterLogic()).append(" AND ClusterId");
    } else {
      filterLogicSB.append("ClusterId");
    }

    // The cluster id is inlined as a quoted literal instead of being staged on an input page.
    sql.getWhereClause().addFilter(new FilterImpl("ClusterId", new FieldInfoImpl(sClusterId, sClusterId, Session_Q),
          new FieldInfoImpl("'" + mClusterId + "'", true), PresenceQueryOperationHelper.convertOperationToSQlConstant(OperationType.EQUALS)));
    sql.getWhereClause().setFilterLogic(filterLogicSB.toString());

    final ClipboardPage outputPage = ClipboardPageFactory.acquire();
    // "0" is passed as the maximum record count; the row cap, if any, is set by the database
    // layer.
    outputPage.putString("pyMaxRecords", "0");
    // The result class is the sessions class for the standard category, otherwise the custom
    // category, so the rows are read as pages of that class.
    outputPage.putString("pyObjClass", isStandardCategory(returnCategory) ? OP_SESSIONS_CLASS_NAME : returnCategory);
    // Asks for both the stream and the exposed columns, so custom attributes inside pzPVStream
    // reach the result pages.
    outputPage.putString("pzReadBothStreamAndColumns", "true");
    try {
      mThreadProvider.get().getDatabase().executeRDB(sql, outputPage);
    } catch (DatabaseException ex) {
      throw new PresenceRuntimeException("Error in getting custom attributes ", ex);
    }
    return outputPage;
  }

  /**
   * Rejects the two standard classes and anything that does not descend from the presence parent
   * class, e.g. "Data-OperatorPresence-Session" fails the first test. A class the map cannot
   * resolve is reported as nonexistent.
   */
  private void validateCustomCategory(final String category) {
    try {
      if (isStandardPresenceClass(category) || !mPRDataProvider.getClassMap().isAncestorOf(OP_TOP_CLASS_NAME, category)) {
        throw new InvalidPresenceQueryException(String.format("%s is not a valid custom category", category));
      } else {
        return;
      }
    } catch (BadClassDefinitionException ex) {
      throw new InvalidPresenceQueryException(String.format("Custom category %s doesnot exist", category));
    }
  }

  /**
   * Case-insensitive comparison with the operator and session class names.
   */
  private boolean isStandardPresenceClass(String className) {
    return OP_OPERATOR_CLASS_NAME.equalsIgnoreCase(className) || OP_SESSIONS_CLASS_NAME.equalsIgnoreCase(className);
  }

  /**
   * Every session read and write that must stay within this cluster goes through here.
   */
  @VisibleForTesting
  public List<StringMap> executeQueryWithClusterIdWhereClause(INativeSQLBuilder nativeSqlBuilder) {
    addClusterIdInWhereClause(nativeSqlBuilder);

    return executeQuery(nativeSqlBuilder);
  }

  /**
   * Extends the existing logic with the cluster filter, e.g. "A AND B" becomes "A AND B AND
   * ClusterId", or just "ClusterId" when the logic is blank; the ClusterId filter is handed to
   * where() and the logic is then reset to the combined string.
   */
  protected void addClusterIdInWhereClause(INativeSQLBuilder nativeSqlBuilder) {
    StringBuilder filterLogicSB = new StringBuilder();
    if (StringUtils.isNotBlank(nativeSqlBuilder.getFilterLogic())) {
      filterLogicSB.append(nativeSqlBuilder.getFilterLogic());
      filterLogicSB.append(" AND ClusterId");
    } else {
      filterLogicSB.append("ClusterId");
    }

    nativeSqlBuilder.where(
          new Filter[] {
                NativeSQL.filter("ClusterId", sClusterId, OperatorType.EQ, mClusterId, true) }).filterLogic(filterLogicSB.toString());
  }

  /**
   * Switches off the security policy on the built content, then runs it on the current thread. For
   * updates and deletes, callers read "pxResultCount" from the first returned row.
   */
  @VisibleForTesting
  public List<StringMap> executeQuery(INativeSQLBuilder nativeSqlBuilder) {
    disableSecurityPolicyOnNativeSQLBuilder(nativeSqlBuilder);
    return mPRDataProvider.executeNativeSQL(nativeSqlBuilder, mThreadProvider.get());
  }

  /**
   * Deletes the operator's rows from every concrete custom category class in this cluster;
   * failures for one class are logged and do not stop the others.
   */
  public void deleteCustomCategoryClasses(final String operatorId) {
    List<String> customClasses = getAllCustomCategoryClasses();
    customClasses.forEach(className -> deleteCustomCategory(className, operatorId));
  }

  /**
   * Throws on an invalid class before anything is deleted.
   */
  public boolean validateAndDeleteCustomCategory(final String className, final String operatorId) {
    validateCustomCategory(className);
    return deleteCustomCategory(className, operatorId);
  }

  /**
   * The delete is tenant-qualified and matches the lower-cased operator id. It returns true
   * whether or not the builder threw.
   */
  private boolean deleteCustomCategory(final String className, final String operatorId) {
    try {
      INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(true).deleteFromClass(className).where(
            new Filter[] { NativeSQL.filter("A", PresenceStandardAttributes.OPERATOR_ID.getColumnName(), OperatorType.EQ,
                  operatorId.toLowerCase(), true) }).filterLogic("A");

      executeQueryWithClusterIdWhereClause(nativeSqlBuilder);
    } catch (RuleSaveNotSupportedException e) {
      oLog.error(e, "Error in deleting custom attribute class %s for operator id %s", className, operatorId);
    }
    return true;
  }

  /**
   * Relies on the builder being a NativeSQLBuilder and clears the security flag on the top-level
   * content and on each subreport.
   */
  private void disableSecurityPolicyOnNativeSQLBuilder(final INativeSQLBuilder nativeSqlBuilder) {
    NativeSQLContent content = ((NativeSQLBuilder) nativeSqlBuilder).build();
    content.setSecurityEnabled(Boolean.FALSE);
    List<SubReport> subReports = content.getSubreports();
    for (SubReport subReport : subReports) {
      NativeSQLContent subReportContent = (NativeSQLContent) subReport.getContent();
      subReportContent.setSecurityEnabled(Boolean.FALSE);
    }
  }
  /**
   * Lists the concrete descendants of the presence parent class, leaving out the two standard
   * classes; the order follows the descendant iterator.
   */
  protected List<String> getAllCustomCategoryClasses() {
    // Get descendant iterator of the parent class "Data-OperatorPresence-"
    final Iterator iter = mPRDataProvider.getClass(OP_TOP_CLASS_NAME).getDescendantIter();
    final List<String> descendants = new ArrayList<>();
    // The raw iterator is wrapped in a sequential stream with no characteristics so it can be
    // filtered.
    StreamSupport.stream(Spliterators.spliteratorUnknownSize(iter, 0), false)
          .filter(clazz -> !isStandardPresenceClass(((EngineClassDefinition.I) clazz).getName()) && ((EngineClassDefinition.I) clazz).isConcrete())
          .forEach(it -> descendants.add(((EngineClassDefinition.I) it).getName()));
    return descendants;
  }

  /**
   * Validates the page's class and stamps this cluster's id on it before it is saved. If a stored
   * version opens, the new values are merged onto it so stored fields not on the input survive. It
   * returns true when no exception is thrown.
   */
  public boolean saveCustomAttributes(ClipboardPage aCustomAttributesPage) throws PresenceException {
    validateCustomCategory(aCustomAttributesPage.getString(sObjClass));
    aCustomAttributesPage.putString(sClusterId, mClusterId);
    final PRThread aThread = mThreadProvider.get();
    final ClipboardPage page;
    final ClipboardPage savedPage = open(aCustomAttributesPage);
    if (savedPage != null) {
      // The merge copies the input page's properties onto the stored page; the second argument
      // selects the copy mode.
      savedPage.putAll(aCustomAttributesPage, (byte) 3);
      page = savedPage;
    } else {
      page = aCustomAttributesPage;
    }

    // The auto-populate setting is saved so the finally block can restore the caller's value.
    boolean autoPopulateDisabledStatus = aThread.getDisableAutoPopulate();
    try {
      // Auto-populate is turned off for the save and restored in finally.
      aThread.setDisableAutoPopulate(true);
      ((PegaDatabase) aThread.getDatabase()).setCurrentTransaction("SaveCustomAttributes");
      // Runs inside a named transaction and is committed right away.
      aThread.getDatabase().save(page, false, true, false);
      aThread.getDatabase().commit();
    } catch (final BadInputException bie) {
      oLog.error(bie, "Saving custom attributes failed for operator id %s", page.getString(PresenceStandardAttributes.OPERATOR_ID.getColumnName()));
      throw new PresenceException(String.format("Saving custom attributes failed for operator id %s", page.getString(PresenceStandardAttributes.OPERATOR_ID.getColumnName())), bie);
    } catch (final PRException pre) {
      oLog.error(pre, "Saving custom attributes failed for operator id %s", page.getString(PresenceStandardAttributes.OPERATOR_ID.getColumnName()));
      throw new PresenceException(String.format("Saving custom attributes failed for operator id %s", page.getString(PresenceStandardAttributes.OPERATOR_ID.getColumnName())), pre);
    } finally {
      // The transaction completion check always runs; a failure there is logged but does not
      // override the result or an exception already in flight.
      try {
        ((PegaDatabase)aThread.getDatabase()).assertTransactionComplete();
      } catch(final DatabaseException de) {
        oLog.error(String.format("Transaction failed while committing custom attributes for operator %s and category %s", page.getString(PresenceStandardAttributes.OPERATOR_ID.getColumnName()), page.getString(sObjClass)), de);
      }
      aThread.setDisableAutoPopulate(autoPopulateDisabledStatus);
    }
    return true;
  }

  /**
   * Returns null when the stored page cannot be opened, after logging its XML, so saving falls
   * back to the input page as-is.
   */
  private ClipboardPage open(ClipboardPage aCustomAttributesPage) {
    ClipboardPage savedPage = null;
    try {
      savedPage = mThreadProvider.get().getDatabase().open(aCustomAttributesPage, false);
    } catch (DatabaseException e) {
      oLog.error(e, "Got error in opening custom attributes page %s", aCustomAttributesPage.getXML());
    }
    return savedPage;
  }

  /**
   * Deletes the listed requestors' sessions in this cluster with one IN filter, without tenant
   * qualification; a builder failure is logged and not rethrown.
   */
  public void deleteSessions(List<String> requestorIds) {
    try {
      final INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(false).deleteFromClass(OP_SESSIONS_CLASS_NAME).where(
            new Filter[] { NativeSQL.filter("A", sRequestorId, OperatorType.IN,
                  requestorIds.toArray(new String[requestorIds.size()])) }).filterLogic("A");
      executeQueryWithClusterIdWhereClause(nativeSqlBuilder);
    } catch (RuleSaveNotSupportedException ex) {
      oLog.error(ex, "Error while deleting the Requestor Ids. %s", requestorIds);
    }
  }

  /**
   * Deletes sessions whose passivated flag is "false" and whose node is not in the given list. An
   * empty list drops the node filter, so every non-passivated session in this cluster is deleted.
   */
  public void removeNonActiveSessionsFromNonActiveNodes(List<String> currentActiveNodes) throws RuleSaveNotSupportedException {
    final INativeSQLBuilder nativeSQLBuilder;

    if (!currentActiveNodes.isEmpty()) {
       nativeSQLBuilder = getNativeSQLBuilder(false).deleteFromClass(OP_SESSIONS_CLASS_NAME).where(
           new Filter[] {
               NativeSQL.filter("A", sNodeId, OperatorType.NOTIN, currentActiveNodes.toArray(new String[0])),
               NativeSQL.filter("B", sIsPassivated, OperatorType.EQ, String.valueOf(false), true) }
       ).filterLogic("A AND B");

    } else {
      nativeSQLBuilder = getNativeSQLBuilder(false).deleteFromClass(OP_SESSIONS_CLASS_NAME).where(
          new Filter[] {
              NativeSQL.filter("A", sIsPassivated, OperatorType.EQ, String.valueOf(false), true) }
      ).filterLogic("A");
    }
    executeQueryWithClusterIdWhereClause(nativeSQLBuilder);
  }

  /**
   * Deletes ACTIVE sessions on nodes not in the list, or every ACTIVE session in this cluster when
   * the list is empty, and returns the deleted row count.
   */
  public int removeActiveSessionsFromNonActiveNodes(List<String> currentActiveNodes) throws RuleSaveNotSupportedException {
    final INativeSQLBuilder nativeSQLBuilder;

    if (currentActiveNodes.size() != 0) {
      nativeSQLBuilder = getNativeSQLBuilder(false).deleteFromClass(OP_SESSIONS_CLASS_NAME).where(
          new Filter[] {
              NativeSQL.filter("A", sNodeId, OperatorType.NOTIN, currentActiveNodes.toArray(new String[currentActiveNodes.size()])),
              NativeSQL.filter("B", sState, OperatorType.EQ, String.valueOf(PresenceRecord.State.ACTIVE.getValue()), true) }
      ).filterLogic("A AND B");

    } else {
      nativeSQLBuilder = getNativeSQLBuilder(false).deleteFromClass(OP_SESSIONS_CLASS_NAME).where(
          new Filter[] {
              NativeSQL.filter("A", sState, OperatorType.EQ, String.valueOf(PresenceRecord.State.ACTIVE.getValue()), true) }
      ).filterLogic("A");
    }
    List<StringMap> result = executeQueryWithClusterIdWhereClause(nativeSQLBuilder);
    // The count is read from "pxResultCount" in the first returned row.
    return Integer.parseInt(result.get(0).getString("pxResultCount"));
  }

  /**
   * Marks one session DISCONNECTED only if it is on the given node and not AWAY. It returns true
   * only when exactly one row changed; zero rows or a builder failure give false.
   */
  public boolean updateStateToDisconnected(final String disconnectedRequestorId, final String nodeId) {
    boolean isUpdateSuccessful = false;
    try {
      final INativeSQLBuilder nativeSQLBuilder = getNativeSQLBuilder(false).updateForColumns(
          new UpdateField[] { NativeSQL.updateField(sState, String.valueOf(PresenceRecord.State.DISCONNECTED.getValue())),
                              NativeSQL.updateField(sUpdateDateTime, PRDateFormat.formatInternalDateTime(new Date())) }
      ).where(
          new Filter[] {
              NativeSQL.filter("A", sRequestorId, OperatorType.EQ, disconnectedRequestorId, true),
              NativeSQL.filter("B", sState, OperatorType.NEQ, String.valueOf(PresenceRecord.State.AWAY.getValue()), true),
              NativeSQL.filter("C", sNodeId, OperatorType.EQ, nodeId, true) }).filterLogic("A AND B AND C").updateInClass(OP_SESSIONS_CLASS_NAME);
      final List<StringMap> results = executeQueryWithClusterIdWhereClause(nativeSQLBuilder);

      // we can verify the successful update by checking that DB's pxResultCount == 1
      isUpdateSuccessful = Integer.parseInt(results.get(0).getString("pxResultCount")) == 1;
    } catch (RuleSaveNotSupportedException ex) {
      oLog.error(ex, "Presence record state update to DISCONNECT failed for session with requestor id %s", disconnectedRequestorId);
      isUpdateSuccessful = false;
    }

    return isUpdateSuccessful;
  }

  /**
   * Sets the session back to ACTIVE and moves it to the given node. It has no node filter, so a
   * session last seen on another node still matches; AWAY sessions are left alone, and the result
   * is true only when exactly one row changed.
   */
  public boolean updateStateToActiveOnReconnect(final String reconnectedRequestorId, final String nodeId) {
    boolean isUpdateSuccessful = false;
    try {
      final INativeSQLBuilder nativeSQLBuilder = getNativeSQLBuilder(false).updateForColumns(
          new UpdateField[] { NativeSQL.updateField(sState, String.valueOf(PresenceRecord.State.ACTIVE.getValue())),
              NativeSQL.updateField(sUpdateDateTime, PRDateFormat.formatInternalDateTime(new Date())),
              NativeSQL.updateField(sNodeId, nodeId)}
      ).where(
          new Filter[] {
              NativeSQL.filter("A", sRequestorId, OperatorType.EQ, reconnectedRequestorId, true),
              NativeSQL.filter("B", sState, OperatorType.NEQ, String.valueOf(PresenceRecord.State.AWAY.getValue()), true) }).filterLogic("A AND B").updateInClass(OP_SESSIONS_CLASS_NAME);
      final List<StringMap> results = executeQueryWithClusterIdWhereClause(nativeSQLBuilder);
      isUpdateSuccessful = Integer.parseInt(results.get(0).getString("pxResultCount")) == 1;
    } catch (RuleSaveNotSupportedException ex) {
      oLog.error(ex, "Presence record state update to ACTIVE failed for session with requestor id %s", reconnectedRequestorId);
      isUpdateSuccessful = false;
    }
    return isUpdateSuccessful;
  }

  /**
   * Picks the variant by tenant mode; both return an empty list when the requestor has no session
   * in this cluster.
   */
  public List<SessionRecord> activeSessionsForAnOperatorUsingRequestorId(final String requestorId) {
    if (isMT) {
      return activeSessionsForAnOperatorUsingRequestorIdInMT(requestorId);
    } else {
      return activeSessionsForAnOperatorUsingRequestorIdInNonMT(requestorId);
    }
  }

  /**
   * A first query resolves the operator and tenant hash from the requestor's session, and a second
   * lists that operator's sessions in the same tenant whose state equals the fixed value in filter
   * C.
   */
  private List<SessionRecord> activeSessionsForAnOperatorUsingRequestorIdInMT(final String requestorId) {

    final INativeSQLBuilder fetchOperatorIdAndTenantIdByRequestorIdSubQuery = getNativeSQLBuilder(false).select(
      new ProjectionField[]{
          NativeSQL.field(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName(),
              PresenceStandardAttributes.OPERATOR_ID.getColumnName()),
          NativeSQL.field(Session_Q, PresenceStandardAttributes.TENANT_HASH.getColumnName(),
              PresenceStandardAttributes.TENANT_HASH.getColumnName())
      }).from(OP_SESSIONS_CLASS_NAME, Session_Q).where(
          new Filter[] { NativeSQL.filter("A", qualify(Session_Q, sRequestorId), OperatorType.EQ, requestorId, true) }).filterLogic("A");

    // Only the first matching row is used, so one requestor id is assumed to identify one
    // operator.
    List<StringMap> results = executeQueryWithClusterIdWhereClause(fetchOperatorIdAndTenantIdByRequestorIdSubQuery);
    if (CollectionUtils.isEmpty(results)) {
      return Collections.emptyList();
    }

    final String operatorId = results.get(0).getString(PresenceStandardAttributes.OPERATOR_ID.getColumnName());
    final String tenantHash = results.get(0).getString(PresenceStandardAttributes.TENANT_HASH.getColumnName());

    final INativeSQLBuilder selectSessionQueryBuilder = getNativeSQLBuilder(false).select(mSessionFields).from(OP_SESSIONS_CLASS_NAME, Session_Q).where(
        new Filter[] {
            NativeSQL.filter("A", qualify(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName()), OperatorType.EQ, operatorId, true),
            NativeSQL.filter("B", qualify(Session_Q, PresenceStandardAttributes.TENANT_HASH.getColumnName()), OperatorType.EQ, tenantHash, true),
            NativeSQL.filter("C", qualify(Session_Q, PresenceStandardAttributes.STATE.getColumnName()), OperatorType.EQ, "20", true) }).filterLogic("A AND B AND C");

    results = executeQueryWithClusterIdWhereClause(selectSessionQueryBuilder);
    return results.stream()
                  .map(r -> r)
                  .map(SessionRecord::new)
                  .collect(Collectors.toList());
  }

  /**
   * Resolves the operator from the requestor's session, then lists that operator's ACTIVE sessions
   * in this cluster.
   */
  private List<SessionRecord> activeSessionsForAnOperatorUsingRequestorIdInNonMT(final String requestorId) {

    final INativeSQLBuilder fetchOperatorIdAndTenantIdByRequestorIdSubQuery = getNativeSQLBuilder(false).select(
        new ProjectionField[]{
            NativeSQL.field(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName(),
                PresenceStandardAttributes.OPERATOR_ID.getColumnName())
        }).from(OP_SESSIONS_CLASS_NAME, Session_Q).where(
        new Filter[] { NativeSQL.filter("A", qualify(Session_Q, sRequestorId), OperatorType.EQ, requestorId, true) }).filterLogic("A");

    List<StringMap> results = executeQueryWithClusterIdWhereClause(fetchOperatorIdAndTenantIdByRequestorIdSubQuery);
    if (CollectionUtils.isEmpty(results)) {
      return Collections.emptyList();
    }

    final String operatorId = results.get(0).getString(PresenceStandardAttributes.OPERATOR_ID.getColumnName());

    final INativeSQLBuilder selectSessionQueryBuilder = getNativeSQLBuilder(false).select(mSessionFields).from(OP_SESSIONS_CLASS_NAME, Session_Q).where(
        new Filter[] {
            NativeSQL.filter("A", qualify(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName()), OperatorType.EQ, operatorId, true),
            NativeSQL.filter("B", qualify(Session_Q, PresenceStandardAttributes.STATE.getColumnName()), OperatorType.EQ, String.valueOf(PresenceRecord.State.ACTIVE.getValue()), true) }).filterLogic("A AND B");

    results = executeQueryWithClusterIdWhereClause(selectSessionQueryBuilder);
    return results.stream()
                  .map(r -> r)
                  .map(SessionRecord::new)
                  .collect(Collectors.toList());
  }

  /**
   * Lists the operator's ACTIVE sessions in this cluster; the id is lower-cased, and the tenant
   * hash filter is added only in multi-tenant mode.
   */
  public List<SessionRecord> activeSessionsForAnOperatorUsingOperatorId(final String operatorId, final String tenantHash) {

    final List<Filter> filters = new ArrayList<>();

    filters.add(NativeSQL.filter("A", qualify(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName()), OperatorType.EQ, operatorId.toLowerCase(), true));
    filters.add(NativeSQL.filter("B", qualify(Session_Q, PresenceStandardAttributes.STATE.getColumnName()), OperatorType.EQ, String.valueOf(PresenceRecord.State.ACTIVE.getValue()), true));
    final String filterLogic;
    // Filter C is added only in multi-tenant mode, so the logic string must name C only then.
    if (isMT) {
      filterLogic =  "A AND B AND C";
      filters.add(NativeSQL.filter("C", qualify(Session_Q, PresenceStandardAttributes.TENANT_HASH.getColumnName()), OperatorType.EQ, tenantHash, true));
    } else {
      filterLogic = "A AND B";
    }

    final INativeSQLBuilder selectSessionQueryBuilder = getNativeSQLBuilder(false).select(mSessionFields).from(OP_SESSIONS_CLASS_NAME, Session_Q)
                                                                      .where(filters.toArray(new Filter[0])).filterLogic(filterLogic);

    List<StringMap> results = executeQueryWithClusterIdWhereClause(selectSessionQueryBuilder);
    return results.stream()
                  .map(r -> r)
                  .map(SessionRecord::new)
                  .collect(Collectors.toList());
  }

  /**
   * For the standard category it reads every session in any state, tenant-limited only in
   * multi-tenant mode, with an empty token otherwise. For a custom category it joins that class
   * and, in multi-tenant mode, filters on the requestor's tenant through a staged page.
   */
  public List<PresenceRecord> getAllPresenceRecords(final String customCategory) {
    if (isStandardCategory(customCategory)) {
      final List<PresenceQueryClause> clauses = new ArrayList<>();
      String token = "";
      if (isMT) {
        final PresenceQueryClause tenantId = PresenceQueryClause.Builder.createEqualsClause('T', "Standard", "tenantHash", ((IPRRequestor) mThreadProvider.get().getRequestor()).getTenantIDHash(), false);
        clauses.add(tenantId);
        token = "T";
      }
      return queryOnStandardBasedOnTenantQualifier(token, clauses, false, false);
    }

    validateCustomCategory(customCategory);
    SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();

    setFields(sql, customCategory);

    JoinClause joinClause = buildJoinClause(customCategory, true);
    sql.setJoinClause(joinClause);

    ClipboardPage inputPage = null;

    if (isMT) {
      final WhereClauseImpl whereClause = WhereClauseImpl.getInstance();
      // The value reference is resolved from the page named "getOPRecords" created below; the
      // names must stay in step.
      whereClause.addFilter(new FilterImpl("T", new FieldInfoImpl(sTenantID, sTenantID, Session_Q), new FieldInfoImpl("{getOPRecords.pzTenantId}", true), SQLConstants.FILTEROPERATORS.EQUAL));
      whereClause.setFilterLogic("T");
      sql.setWhereClause(whereClause);

      sql.setbIsQryTenantQaulified(false);

      // Created only in multi-tenant mode, so the finally block removes it only when it exists.
      inputPage = mThreadProvider.get().createPage("", "getOPRecords");
      inputPage.putString(sTenantID, ((IPRRequestor) mThreadProvider.get().getRequestor()).getTenantIDHash());
    }

    List<PresenceRecordInternal> records = null;
    try {
      records = convertToPresenceRecords(executeRDB(sql, customCategory));
    } finally {
      if (inputPage != null) {
        inputPage.removeFromClipboard();
      }
    }

    return consolidatePresenceRecords(records);
  }

  /**
   * Deletes the node's ACTIVE sessions in this cluster and returns how many rows were removed.
   */
  public int deleteActiveSessions(String nodeId) throws RuleSaveNotSupportedException {
    INativeSQLBuilder nativeSQLBuilder = getNativeSQLBuilder(false).deleteFromClass(OP_SESSIONS_CLASS_NAME).where(
        new Filter[] {
            NativeSQL.filter("A", sNodeId, OperatorType.EQ, nodeId, true),
            NativeSQL.filter("B", sState, OperatorType.EQ, String.valueOf(PresenceRecord.State.ACTIVE.getValue()), true) }
    ).filterLogic("A AND B");

    return getResultCount(executeQueryWithClusterIdWhereClause(nativeSQLBuilder));
  }

  /**
   * Deletes the node's non-passivated sessions in this cluster, whatever their state; passivated
   * sessions stay.
   */
  public void deleteNonActiveSessions(String nodeId) throws RuleSaveNotSupportedException {
    INativeSQLBuilder nativeSQLBuilder = getNativeSQLBuilder(false).deleteFromClass(OP_SESSIONS_CLASS_NAME).where(
        new Filter[] {
            NativeSQL.filter("A", sNodeId, OperatorType.EQ, nodeId, true),
            NativeSQL.filter("B", sIsPassivated, OperatorType.EQ, String.valueOf(false), true) }
    ).filterLogic("A AND B");
    executeQueryWithClusterIdWhereClause(nativeSQLBuilder);
  }

  /**
   * Every call gets a fresh builder from the provider, so queries never share filters or logic.
   */
  private INativeSQLBuilder getNativeSQLBuilder(boolean tenantQualification) {
    return ((NativeSQLBuilder)mPRDataProvider.getNativeSQLBuilder()).setTenantQualification(tenantQualification);
  }

  /**
   * Parses "pxResultCount" from the first row; an empty list throws IndexOutOfBoundsException and
   * a non-numeric value throws NumberFormatException.
   */
  private int getResultCount(final List<StringMap> result) {
    return Integer.parseInt(result.get(0).getString("pxResultCount"));
  }
}
