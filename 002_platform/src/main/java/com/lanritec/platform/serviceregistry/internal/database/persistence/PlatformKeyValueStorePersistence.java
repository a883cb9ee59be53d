/*
 * Keeps registry entries as rows of one class table and reads and writes them through native SQL
 * statements built by the inherited builder. Each row holds a key, its parent path, a value, a
 * version, create and update times, a mode and an optional session id. Filtered reads keep a row
 * only if it has no session, or if its session is listed in the registry class and is not matched
 * by the failed-session subquery. put upserts with a MERGE that bumps the version. compareAndPut
 * inserts when the expected version is 0 and otherwise updates only on a version match, reporting
 * failure with the current value. Each failure to read or write is rethrown as
 * PersistenceException.
 */
package com.lanritec.platform.serviceregistry.internal.database.persistence;

import static com.google.common.collect.Lists.newArrayList;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.field;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.filter;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.function;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.insertFieldWithValue;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.parameter;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.subQueryFilter;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.updateField;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.upsertField;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.valueField;
import static com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType.EQ;
import static com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType.IN;
import static com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType.ISNULL;
import static com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType.LIKE;
import static com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType.LTE;
import static com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType.NOTIN;
import static java.lang.Boolean.TRUE;
import static java.util.stream.Collectors.collectingAndThen;
import static java.util.stream.Collectors.toList;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.priv.database.sqlgen.model.Filter;
import com.lanritec.pegarules.priv.database.sqlgen.model.UpsertField;
import com.lanritec.pegarules.priv.database.sqlgen.model.ValueField;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.serviceregistry.internal.AdjustingClock;
import com.lanritec.platform.serviceregistry.internal.Path;
import com.lanritec.platform.serviceregistry.internal.database.KeyValueStorePersistence;
import com.lanritec.platform.serviceregistry.internal.database.PersistenceException;
import com.lanritec.platform.serviceregistry.model.PutResult;
import com.lanritec.platform.serviceregistry.model.Value;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

/**
 * A persistence layer backed by a Pega Platform database using SQL.
 */
public class PlatformKeyValueStorePersistence extends NativeSqlBasedApi implements KeyValueStorePersistence {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Column names shared by every statement; the select aliases repeat the column name, so
   * deserialize can read each StringMap by these same keys.
   */
  private static final String KEY = "pyKey";
  private static final String PARENT = "pyParent";
  private static final String VALUE = "pyValue";
  private static final String VERSION_FIELD = "pyVersion";
  private static final String CREATE_TIME = "pyCreateDateTime";
  private static final String UPDATE_TIME = "pyUpdateDateTime";
  private static final String MODE_FIELD = "pyMode";
  private static final String SESSION_ID = "pySessionId";
  private static final String PRPC_CLASS = "System-Status-Registry-Store";
  /**
   * Alias of the entry table in selects, the MERGE target and the failed-session delete; the MERGE
   * ON filter and the aliased filters refer to columns through it.
   */
  private static final String TABLE_ALIAS = "SKVS";
  /**
   * Joins named filters inside filterLogic strings, so the surrounding spaces are required.
   */
  private static final String AND = " AND ";

  private final PRDataProviderForModules dataProvider;
  private final AdjustingClock clock;
  /**
   * Class holding the entry rows; every read, write and delete targets it.
   */
  private final String prpcClass;
  /**
   * Class holding session rows; the subqueries read its pySessionId, pyLastSeenDateTime and
   * pyTimeout columns.
   */
  private final String registryPrpcClass;

  @Inject
  public PlatformKeyValueStorePersistence(PRDataProviderForModules dataProvider, AdjustingClock clock) {
    // Injection path that uses the default entry class and the default session class.
    this(dataProvider, clock, PRPC_CLASS, "System-Status-Registry-Services");
  }

  /**
   * Lets other class names be used, so the same SQL can run against separate tables.
   */
  @VisibleForTesting
  public PlatformKeyValueStorePersistence(PRDataProviderForModules dataProvider, AdjustingClock clock, String prpcClass,
      String registryPrpcClass) {
    super(dataProvider);
    this.dataProvider = dataProvider;
    this.clock = clock;
    this.prpcClass = prpcClass;
    this.registryPrpcClass = registryPrpcClass;
  }

  @Override
  public Optional<Value> get(String key) throws PersistenceException {
    List<StringMap> results;
    try {
      results = selectKey(key);
    } catch (Exception e) {
      throw new PersistenceException("Cannot retrieve value for key: " + key, e);
    }

    if (results.isEmpty()) {
      return Optional.empty();
    }

    // Only the first matching value is returned
    return results.stream().map(this::deserialize).findFirst();
  }

  @Override
  public ImmutableList<Value> getAll(String parent) throws PersistenceException {
    // The root path is queried as the empty parent
    if (parent.equals("/")) {
      // The recursion runs once; with "" the descendant pattern becomes "/%", which matches every
      // parent that starts with a slash.
      return getAll("");
    }

    List<StringMap> results;
    try {
      results = selectRecursively(parent);
    } catch (Exception e) {
      throw new PersistenceException("Cannot retrieve values for keys with parent: " + parent, e);
    }

    if (results.isEmpty()) {
      return ImmutableList.of();
    }

    return results.stream().map(this::deserialize).collect(collectingAndThen(toList(), ImmutableList::copyOf));
  }

  /**
   * Returns the rows whose pyKey equals key and whose session passes the filterLogic KEY AND
   * (sessionNull OR (known AND notTimedOut)).
   */
  private List<StringMap> selectKey(String key) {
    // These aliases name the two subqueries, and subQueryFilter refers to a subquery by that
    // alias, so they must differ from each other and from TABLE_ALIAS.
    String failedSessionsAlias = "FSRS";
    String knownSessionsAlias = "NSRS";
    INativeSQLBuilder failedSessions = getFailedSessions(failedSessionsAlias);
    INativeSQLBuilder knownSessions = getKnownSessions(knownSessionsAlias);
    INativeSQLBuilder builder = getNativeSQLBuilder()
        .select(field(TABLE_ALIAS, PlatformKeyValueStorePersistence.KEY, PlatformKeyValueStorePersistence.KEY),
            field(TABLE_ALIAS, PlatformKeyValueStorePersistence.PARENT,
                PlatformKeyValueStorePersistence.PARENT), field(TABLE_ALIAS,
                    PlatformKeyValueStorePersistence.VALUE, PlatformKeyValueStorePersistence.VALUE),
            field(TABLE_ALIAS, PlatformKeyValueStorePersistence.VERSION_FIELD,
                PlatformKeyValueStorePersistence.VERSION_FIELD),
            field(TABLE_ALIAS, PlatformKeyValueStorePersistence.CREATE_TIME,
                PlatformKeyValueStorePersistence.CREATE_TIME),
            field(TABLE_ALIAS, PlatformKeyValueStorePersistence.UPDATE_TIME,
                PlatformKeyValueStorePersistence.UPDATE_TIME),
            field(TABLE_ALIAS, PlatformKeyValueStorePersistence.MODE_FIELD,
                PlatformKeyValueStorePersistence.MODE_FIELD), field(TABLE_ALIAS,
                    PlatformKeyValueStorePersistence.SESSION_ID, PlatformKeyValueStorePersistence.SESSION_ID))
        .from(prpcClass, TABLE_ALIAS)
        .where(filter(PlatformKeyValueStorePersistence.KEY, PlatformKeyValueStorePersistence.KEY, EQ, key, TRUE),
            filter("sessionNull", TABLE_ALIAS + "." + PlatformKeyValueStorePersistence.SESSION_ID, ISNULL, "", TRUE),
            subQueryFilter("known", TABLE_ALIAS + "." + PlatformKeyValueStorePersistence.SESSION_ID, IN,
                knownSessionsAlias),
            subQueryFilter("notTimedOut", TABLE_ALIAS + "." + PlatformKeyValueStorePersistence.SESSION_ID, NOTIN,
                failedSessionsAlias))
        .addSubQuery(failedSessions).addSubQuery(knownSessions).filterLogic(PlatformKeyValueStorePersistence.KEY + AND
            + "(sessionNull OR (known AND notTimedOut))")
        .setMaxRecords(0);

    List<StringMap> results = dataProvider.executeNativeSQL(builder);
    // A null result raises NullPointerException here, and the caller's catch turns it into a
    // PersistenceException.
    Preconditions.checkNotNull(results);
    return results;
  }

  /**
   * The trailing slash in the LIKE pattern bounds the match to whole path segments. For parent
   * "/a" it matches key "/a", parent "/a" and parent "/a/b", but not parent "/ab".
   */
  private List<StringMap> selectRecursively(String parent) {
    String failedSessionsAlias = "FSRS";
    String knownSessionsAlias = "NSRS";
    // Sessions that have timed out
    INativeSQLBuilder failedSessions = getFailedSessions(failedSessionsAlias);
    // Sessions known to the registry
    INativeSQLBuilder knownSessions = getKnownSessions(knownSessionsAlias);
    // Perform the actual query
    INativeSQLBuilder builder = getNativeSQLBuilder()
        .select(field(TABLE_ALIAS, KEY, KEY), field(TABLE_ALIAS, PARENT, PARENT), field(TABLE_ALIAS, VALUE, VALUE),
            field(TABLE_ALIAS, VERSION_FIELD, VERSION_FIELD), field(TABLE_ALIAS, CREATE_TIME, CREATE_TIME),
            field(TABLE_ALIAS, UPDATE_TIME, UPDATE_TIME), field(TABLE_ALIAS, MODE_FIELD, MODE_FIELD),
            field(TABLE_ALIAS, SESSION_ID, SESSION_ID))
        .from(prpcClass, TABLE_ALIAS)
        .where(filter("isKey", TABLE_ALIAS + "." + KEY, EQ, parent, TRUE),
            filter("child", TABLE_ALIAS + "." + PARENT, EQ, parent, TRUE),
            filter("descendant", TABLE_ALIAS + "." + PARENT, LIKE, parent + "/" + "%", TRUE),
            filter("sessionNull", TABLE_ALIAS + "." + SESSION_ID, ISNULL, "", TRUE),
            subQueryFilter("known", TABLE_ALIAS + "." + SESSION_ID, IN, knownSessionsAlias),
            subQueryFilter("notTimedOut", TABLE_ALIAS + "." + SESSION_ID, NOTIN, failedSessionsAlias))
        .addSubQuery(failedSessions).addSubQuery(knownSessions)
        .filterLogic("(isKey OR child OR descendant)" + AND + "(sessionNull OR (known AND notTimedOut))")
        .setMaxRecords(0);

    // As in selectKey, a null result from the provider is turned into a PersistenceException by
    // the caller.
    List<StringMap> results = dataProvider.executeNativeSQL(builder);
    Preconditions.checkNotNull(results);
    return results;
  }

  /**
   * Selects the session id of every row in the session class with no condition, giving the set
   * that the IN and NOT IN filters test against.
   */
  private INativeSQLBuilder getKnownSessions(String knownSessionsAlias) {
    return getNativeSQLBuilder().select(field(knownSessionsAlias, SESSION_ID, SESSION_ID))
        .from(registryPrpcClass, knownSessionsAlias);
  }

  /**
   * Selects the session ids whose pyLastSeenDateTime is at most the SubtractDecimal of the row's
   * pyTimeout and the clock's current millis. The clock is read each time a query is built, so
   * each statement uses its own time.
   */
  private INativeSQLBuilder getFailedSessions(String failedSessionsalias) {
    return getNativeSQLBuilder()
        .select(field(failedSessionsalias, "pySessionId",
            "pySessionId"))
        .from(registryPrpcClass, failedSessionsalias)
        .where(filter("pyLastSeenDateTime",
            failedSessionsalias + "." + "pyLastSeenDateTime", LTE, function("SubtractDecimal",
                parameter(failedSessionsalias + "." + "pyTimeout"), parameter(
                    Long.toString(clock.millis()), true))))
        .filterLogic("pyLastSeenDateTime");
  }

  /**
   * Every numeric column goes through Long.valueOf, so a null or non-numeric version or time
   * throws NumberFormatException. The pyMode column is selected but not copied into the Value.
   */
  private Value deserialize(StringMap map) {
    return Value.builder(map.getString(PlatformKeyValueStorePersistence.KEY),
            map.getString(PlatformKeyValueStorePersistence.VALUE))//
        .withParent(map.getString(PlatformKeyValueStorePersistence.PARENT))//
        .withVersion(Long.valueOf(map.getString(PlatformKeyValueStorePersistence.VERSION_FIELD)))//
        .createdOn(Long.valueOf(map.getString(PlatformKeyValueStorePersistence.CREATE_TIME)))//
        .updatedOn(Long.valueOf(map.getString(PlatformKeyValueStorePersistence.UPDATE_TIME)))//
        .withSessionId(map.getString(PlatformKeyValueStorePersistence.SESSION_ID))//
        .build();
  }

  @Override
  public void putEphemeral(String sessionId, String key, String value) throws PersistenceException {
    // The entry is tied to sessionId, and the MERGE matches on key and session together.
    put(sessionId, key, value, MODE.EPHEMERAL);
  }

  @Override
  public void putPersistent(String key, String value) throws PersistenceException {
    // A persistent entry carries a null session, so filtered reads always accept it through the
    // sessionNull branch.
    put(null, key, value, MODE.PERSISTENT);
  }

  /**
   * A MERGE whose source row N carries the new column values, matched on pyKey (and pySessionId
   * when ephemeral). On a match it sets the value and update time and adds 1 to the stored
   * version. Otherwise it inserts with version 1, so two puts on a new key leave version 2. Any
   * failure becomes a PersistenceException.
   */
  private void put(String sessionId, String key, String value, MODE mode) throws PersistenceException {
    String parent = Path.from(key).getParent();
    long now = clock.millis();
    List<ValueField> values = newArrayList(valueField(KEY, key), //
        valueField(PARENT, parent), //
        valueField(VALUE, value), //
        valueField(VERSION_FIELD, Long.toString(1)), //
        valueField(CREATE_TIME, Long.toString(now)), //
        valueField(UPDATE_TIME, Long.toString(now)), //
        valueField(MODE_FIELD, mode.name())); //
    // The right-hand side is the source column N.pyKey, passed with false, whereas every literal
    // value elsewhere is passed with TRUE.
    List<Filter> filters = newArrayList(filter(KEY, TABLE_ALIAS + "." + KEY, EQ, "N.pyKey", false));
    String filterLogic = KEY;
    // The insert list leaves out pySessionId unless the mode is ephemeral, so a persistent insert
    // does not set that column.
    List<UpsertField> insertFields =
        newArrayList(upsertField(KEY), upsertField(PARENT), upsertField(VALUE), upsertField(VERSION_FIELD), //
            upsertField(CREATE_TIME), upsertField(UPDATE_TIME), upsertField(MODE_FIELD));
    // For ephemeral entries the session joins the source row, the ON condition and the insert
    // list. A row with the same key under another session is therefore not matched.
    if (mode == MODE.EPHEMERAL) {
      values.add(valueField(SESSION_ID, sessionId));
      filters.add(filter(SESSION_ID, TABLE_ALIAS + "." + SESSION_ID, EQ, sessionId, TRUE));
      filterLogic += AND + SESSION_ID;
      insertFields.add(upsertField(SESSION_ID));
    }

    try {
      INativeSQLBuilder builder = getNativeSQLBuilder().mergeIntoClass(prpcClass, TABLE_ALIAS)
          .using("N", values.toArray(new ValueField[0])).on(filters.toArray(new Filter[0])).filterLogic(filterLogic)
          .whenMatchedThenUpdateColumn(upsertField(VALUE), upsertField(UPDATE_TIME),
              upsertField(VERSION_FIELD, function("Add", parameter(TABLE_ALIAS + "." + VERSION_FIELD),
                  parameter("1", true))))
          .whenNotMatchedThenInsertValue(insertFields.toArray(new UpsertField[0]));

      List<StringMap> results = dataProvider.executeNativeSQL(builder);
      // Only a null result is checked; the returned rows are not inspected.
      Preconditions.checkNotNull(results);
    } catch (Exception e) {
      throw new PersistenceException("Cannot upsert entry [" + key + "] -> [" + value + "]", e);
    }
  }

  @Override
  public PutResult compareAndPutEphemeral(String sessionId, String key, long currentVersion, String newValue)
      throws PersistenceException {
    return compareAndPut(sessionId, key, currentVersion, newValue, MODE.EPHEMERAL);
  }

  @Override
  public PutResult compareAndPutPersistent(String key, long currentVersion, String newValue) throws PersistenceException {
    return compareAndPut(null, key, currentVersion, newValue, MODE.PERSISTENT);
  }

  /**
   * Version 0 means the caller expects the key to be absent. For example, reading version 3 and
   * calling with 3 writes version 4, and a second caller that also passed 3 then matches no row
   * and gets a failure.
   */
  private PutResult compareAndPut(String sessionId, String key, long currentVersion, String newValue, MODE mode)
      throws PersistenceException {
    if (currentVersion == 0) {
      String parent = Path.from(key).getParent();
      return insert(sessionId, key, parent, newValue, mode);
    }
    return update(sessionId, key, currentVersion, newValue, mode);
  }

  /**
   * The optimistic update changes rows only where key and version (and session when ephemeral) all
   * match. The new version is computed in Java as currentVersion + 1, not read back from the
   * database.
   */
  private PutResult update(String sessionId, String key, long currentVersion, String value, MODE mode)
      throws PersistenceException {
    String parent = Path.from(key).getParent();
    // These filters use bare column names because the UPDATE gives the class no alias.
    List<Filter> filters = newArrayList(filter(KEY, KEY, EQ, key, TRUE),
        filter(VERSION_FIELD, VERSION_FIELD, EQ, Long.toString(currentVersion), TRUE));
    String filterLogic = KEY + AND + VERSION_FIELD;
    if (mode == MODE.EPHEMERAL) {
      filters.add(filter(SESSION_ID, SESSION_ID, EQ, sessionId, TRUE));
      filterLogic += AND + SESSION_ID;
    }

    long now = clock.millis();
    List<StringMap> results;
    try {
      INativeSQLBuilder builder = getNativeSQLBuilder().updateInClass(prpcClass)
          .updateForColumns(updateField(VALUE, value), updateField(VERSION_FIELD, Long.toString(currentVersion + 1)),
              updateField(UPDATE_TIME, Long.toString(now)))
          .where(filters.toArray(new Filter[0])).filterLogic(filterLogic).setMaxRecords(0);
      results = dataProvider.executeNativeSQL(builder);
      Preconditions.checkNotNull(results);
    } catch (Exception e) {
      throw new PersistenceException("Cannot update entry [" + key + "] -> [" + value + "]", e);
    }

    // wasModified judges from the statement results whether any row changed; if none did, the
    // expected version or session no longer held.
    boolean wasUpdated = wasModified(results);
    if (!wasUpdated) {
      // Re-reads with the session filters, so failure carries the visible current value. When the
      // key is gone or its session has failed, failure is returned without a value.
      Optional<Value> current = get(key);
      return current.map(PutResult::failure) //
          .orElseGet(PutResult::failure);
    }

    // createdOn is not set, because the update neither reads nor changes the creation time.
    return PutResult.success(Value.builder(key, value)//
        .withSessionId(sessionId)//
        .withVersion(currentVersion + 1)//
        .withParent(parent)//
        .updatedOn(now)//
        .build());
  }

  /**
   * A plain INSERT with version 1 that sets pySessionId even when it is null. checkState raises
   * IllegalStateException inside the try, and the catch wraps it unless isConstraintViolation
   * accepts it.
   */
  private PutResult insert(String sessionId, String key, String parent, String value, MODE mode)
      throws PersistenceException {
    long now = clock.millis();
    try {
      INativeSQLBuilder builder = getNativeSQLBuilder().insertIntoClass(prpcClass)
          .insertForColumnsWithValues(insertFieldWithValue(KEY, key), insertFieldWithValue(PARENT, parent),
              insertFieldWithValue(VALUE, value), insertFieldWithValue(VERSION_FIELD, Long.toString(1)),
              insertFieldWithValue(CREATE_TIME, Long.toString(now)), insertFieldWithValue(UPDATE_TIME, Long.toString(now)),
              insertFieldWithValue(MODE_FIELD, mode.name()), insertFieldWithValue(SESSION_ID, sessionId));

      List<StringMap> results = dataProvider.executeNativeSQL(builder);
      Preconditions.checkNotNull(results);
      Preconditions.checkState(wasModified(results), "Did not insert entry");
    } catch (Exception e) {
      // An exception that isConstraintViolation accepts is answered as a lost compare, returning
      // failure with whatever get now sees for the key, not as an error.
      if (!isConstraintViolation(e)) {
        throw new PersistenceException("Cannot insert entry [" + key + "] -> [" + value + "]", e);
      }
      Optional<Value> current = get(key);
      return current.map(PutResult::failure) //
          .orElseGet(PutResult::failure);
    }

    return PutResult.success(Value.builder(key, value)//
        .withSessionId(sessionId)//
        .withVersion(1L)//
        .withParent(parent)//
        .updatedOn(now)//
        .createdOn(now)//
        .build());
  }

  @Override
  public void removerAll(String parent) throws PersistenceException {
    // The root path is stored as the empty parent
    if (parent.equals("/")) {
      removerAll("");
      return;
    }
    try {
      // Deletes the row keyed exactly by parent, every row whose parent is parent and every row
      // whose parent lies under parent. Session state is not checked.
      INativeSQLBuilder builder = getNativeSQLBuilder().deleteFromClass(prpcClass).where(
          filter("isKey", KEY, EQ, parent, TRUE),
          filter("isDirectChild", PARENT, EQ, parent, TRUE),
          filter("isChild", PARENT, LIKE, parent + "/" + "%", TRUE)
      ).filterLogic("isKey OR isDirectChild OR isChild");

      List<StringMap> results = dataProvider.executeNativeSQL(builder);
      Preconditions.checkNotNull(results);
    } catch (Exception e) {
      throw new PersistenceException("Could not remove all entries for parent: " + parent, e);
    }
  }

  @Override
  public void remove(String key) throws PersistenceException {
    try {
      deleteByColumn(prpcClass, KEY, key);
    } catch (Exception e) {
      throw new PersistenceException("Could not remove entry with key [" + key + "]", e);
    }
  }

  @Override
  public void clearSessions(String... sessionIds) throws PersistenceException {
    try {
      deleteByColumn(prpcClass, SESSION_ID, sessionIds);
    } catch (Exception e) {
      throw new PersistenceException("Cannot clear sessions: " + Arrays.toString(sessionIds), e);
    }
  }

  @Override
  public void clearFailedSessions() throws PersistenceException {
    try {
      String failedSessionsAlias = "SRFS";
      String allSessionsAlias = "SRAS";
      INativeSQLBuilder failedSessions = getFailedSessions(failedSessionsAlias);
      INativeSQLBuilder allSessions = getKnownSessions(allSessionsAlias);
      INativeSQLBuilder builder = getNativeSQLBuilder().deleteFromClass(prpcClass, TABLE_ALIAS).where(
          subQueryFilter("failedSession", TABLE_ALIAS + "." + SESSION_ID, IN, failedSessionsAlias),
          subQueryFilter("unknownSession", TABLE_ALIAS + "." + SESSION_ID, NOTIN, allSessionsAlias)
      ).addSubQuery(failedSessions).addSubQuery(allSessions).filterLogic("failedSession OR unknownSession");

      List<StringMap> results = dataProvider.executeNativeSQL(builder);
      Preconditions.checkNotNull(results);
    } catch (Exception e) {
      throw new PersistenceException("Cannot delete entries for failed sessions", e);
    }
  }

  @Override
  public ImmutableList<Value> getAll() throws PersistenceException {
    List<StringMap> results;
    try {
      INativeSQLBuilder builder = getNativeSQLBuilder()//
          .select(field(TABLE_ALIAS, KEY, KEY), //
              field(TABLE_ALIAS, PARENT, PARENT),//
              field(TABLE_ALIAS, VALUE, VALUE), //
              field(TABLE_ALIAS, VERSION_FIELD, VERSION_FIELD), //
              field(TABLE_ALIAS, CREATE_TIME, CREATE_TIME), //
              field(TABLE_ALIAS, UPDATE_TIME, UPDATE_TIME),//
              field(TABLE_ALIAS, MODE_FIELD, MODE_FIELD),//
              field(TABLE_ALIAS, SESSION_ID, SESSION_ID))//
          .from(prpcClass, TABLE_ALIAS)//
          .setMaxRecords(0);

      results = dataProvider.executeNativeSQL(builder);
      Preconditions.checkNotNull(results);
    } catch (Exception e) {
      throw new PersistenceException("Cannot retrieve all entries", e);
    }

    if (results.isEmpty()) {
      return ImmutableList.of();
    }

    return results.stream().map(this::deserialize).collect(collectingAndThen(toList(), ImmutableList::copyOf));
  }

  @Override
  public void truncate() throws PersistenceException {
    // Hands the entry class and its alias to the inherited truncate helper.
    truncate(prpcClass, TABLE_ALIAS);
  }

  @Override
  public int entries() throws PersistenceException {
    // Counts through the inherited getCount helper with no session filtering.
    return getCount(prpcClass, TABLE_ALIAS);
  }
}
