/*
 * Keeps a registry of running services as rows of a class-mapped table, one row per session, and
 * reaches the table only through native SQL built with the inherited builder. Inserts stamp start
 * and last-seen times from the injected clock, and touch refreshes last-seen time and state for a
 * batch of session ids. The two read methods return only rows whose last-seen time passes a
 * per-row timeout check, and clearFailedSessions deletes the rows that fail that same check. The
 * read methods turn each row back into a ServiceDefinition and keep only one row per node and
 * service name. Database and JSON errors are rethrown as PersistenceException.
 */
package com.lanritec.platform.serviceregistry.internal.database.persistence;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.INativeSQLBatchExecutor;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.SortType;
import com.lanritec.pegarules.priv.database.sqlgen.model.Filter;
import com.lanritec.pegarules.priv.database.sqlgen.model.InsertField;
import com.lanritec.pegarules.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.pegarules.priv.database.sqlgen.model.UpdateField;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.internal.AdjustingClock;
import com.lanritec.platform.serviceregistry.internal.database.PersistenceException;
import com.lanritec.platform.serviceregistry.internal.database.RegistryPersistence;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.ImmutableList.copyOf;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.field;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.filter;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.function;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.insertFieldWithValue;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.parameter;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.updateField;
import static org.apache.commons.lang3.StringUtils.isBlank;

/**
 * Every query targets the class held in prpcClass under the alias in TABLE_ALIAS, so a test table
 * can be swapped in without touching the SQL.
 */
public class PlatformRegistryPersistence
  extends NativeSqlBasedApi
  implements RegistryPersistence
{

	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Column names, used both as table columns and as the keys read back from each result row in
	 * toService.
	 */
	private static final String NAME = "pyName";
	private static final String ADDRESS = "pyAddress";
	private static final String PORT = "pyPort";
	private static final String STATE = "pyState";
	private static final String NODE_ID = "pyNodeId";
	private static final String VERSION_FIELD = "pyVersion";
	private static final String META = "pyMeta";
	private static final String TAGS = "pyTags";
	private static final String START_TIME = "pyStartTime";
	/**
	 * These three columns are package-visible, unlike the rest; they drive the liveness filter and
	 * the touch update.
	 */
	static final String LAST_SEEN_DATE_TIME = "pyLastSeenDateTime";
	static final String TIMEOUT = "pyTimeout";
	static final String SESSION_ID = "pySessionId";

	/**
	 * Joins named filters in a filterLogic expression, as in getServicesByName.
	 */
	private static final String AND =" AND ";

	/**
	 * Alias that qualifies columns in select, delete, truncate and count statements; the timeout
	 * comparisons reference it in the form "SSR.pyTimeout".
	 */
	static final String TABLE_ALIAS = "SSR";

	public static final String PRPC_CLASS = "System-Status-Registry-Services";


	/**
	 * One static Jackson mapper serializes meta and tags on insert and parses them in toService;
	 * an ObjectMapper can be shared across threads once configured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final PRDataProviderForModules dataProvider;
	private final AdjustingClock clock;
	private final DatabaseTimeProvider databaseTimeProvider;
	private final String prpcClass;



	/**
	 * Injected entry point; it binds the store to the default registry class.
	 */
	@Inject public PlatformRegistryPersistence(
	  PRDataProviderForModules dataProvider,
	  AdjustingClock clock,
	  DatabaseTimeProvider databaseTimeProvider
	)
	{
		this(dataProvider, clock, databaseTimeProvider, PRPC_CLASS);
	}

	/**
	 * Same wiring, but with any class name, so the whole table can be redirected.
	 */
	@VisibleForTesting
	public PlatformRegistryPersistence(
	  PRDataProviderForModules dataProvider,
	  AdjustingClock clock, DatabaseTimeProvider databaseTimeProvider,
	  String prpcClass
	)
	{
		super(dataProvider);
		this.dataProvider = dataProvider;
		this.clock = clock;
		this.databaseTimeProvider = databaseTimeProvider;
		this.prpcClass = prpcClass;
	}

	/**
	 * Gives the row a fresh random UUID as its session id and returns it, so the caller can later
	 * touch or delete the row.
	 */
	@Override
	public String insert(final ServiceDefinition service) throws PersistenceException
	{
		final String sessionId = UUID.randomUUID().toString();
		insert(service, sessionId);
		return sessionId;
	}

	/**
	 * Uses the session id already carried by the definition instead of generating one.
	 */
	@Override
	public void insertWithId(final ServiceDefinition service) throws PersistenceException
	{
		insert(service, service.getSessionId());
	}

	/**
	 * Shared by both public inserts: writes every column in one statement and wraps any failure,
	 * including JSON or null-result errors, in PersistenceException.
	 */
	private void insert(final ServiceDefinition service, final String sessionId) throws PersistenceException
	{
		try
		{
			// The clock is moved to the database's time before its millis are read, so the stored
			// timestamps follow that adjusted clock.
			clock.adjustTo(databaseTimeProvider.get());
			// One reading fills both start time and last-seen time, so a new row starts with both
			// values equal.
			final String currentTime = Long.toString(clock.millis());
			final INativeSQLBuilder builder =
			  getNativeSQLBuilder()
			    .insertIntoClass(prpcClass).insertForColumnsWithValues(new InsertField[] {
			      insertFieldWithValue(NAME,
			                           service.getName()),
			      insertFieldWithValue(ADDRESS,
			                           service.getAddress()),
			      insertFieldWithValue(PORT,
			                           service.getPort().isPresent() ? Integer.toString(service.getPort().get()) : null),
			      insertFieldWithValue(STATE,
			                           service.getState().get()),
			      insertFieldWithValue(NODE_ID,
			                           service.getNodeId()),
			      insertFieldWithValue(VERSION_FIELD,
			                           service.getVersion().orElse(null)),
			      insertFieldWithValue(META,
			                           MAPPER.writeValueAsString(service.getMeta())),
			      insertFieldWithValue(TAGS,
			                           MAPPER.writeValueAsString(service.getTags())),
			      insertFieldWithValue(START_TIME,
			                           currentTime),
			      insertFieldWithValue(LAST_SEEN_DATE_TIME,
			                           currentTime),
			      insertFieldWithValue(TIMEOUT,
			                           Long.toString(service.getTimeout().toMillis())),
			      insertFieldWithValue(SESSION_ID,
			                           sessionId)});
			// Only the non-null result matters here; checkNotNull throws an NPE that the catch
			// below turns into PersistenceException.
			final List<StringMap> results = dataProvider.executeNativeSQL(builder);
			checkNotNull(results);
		}
		catch(final Exception e)
		{
			throw new PersistenceException("Cannot insert service entry: " + service,
			                               e);
		}
	}

	/**
	 * Sets last-seen time to now and state to each definition's current state, matching rows by
	 * session id, which is the map key. It returns the definitions whose row was not found, so
	 * callers can detect sessions already removed; for example, with sessions {a, b} and update
	 * counts [1, 0], only b's definition comes back.
	 */
	@Override
	public ImmutableList<ServiceDefinition> touch(final Map<String, ServiceDefinition> sessions) throws PersistenceException
	{
		// An empty map returns at once without building or running SQL.
		if(sessions.isEmpty())
		{
			return ImmutableList.of();
		}
		// Fixes the map's iteration order in an array so that batch position i and update count i
		// both refer to entries[i].
		final Entry<String, ServiceDefinition>[] entries =
		  sessions.entrySet().
		    toArray(new Map.Entry[0]);
		final int[] updates;
		try
		{
			// The statement uses the placeholders [:1], [:2] and [:3] for last-seen time, state
			// and session id, which are filled per row in the batch below.
			final INativeSQLBuilder builder =
			  getNativeSQLBuilder()

			                    .setQueryOnlyMode(true)
			                    .updateInClass(prpcClass).updateForColumns(
			      new UpdateField[] {
			        updateField(LAST_SEEN_DATE_TIME,
			                    "[:1]"),
			        updateField(STATE,
			                    "[:2]")}).
			                    where(new Filter[] {
			                      filter(SESSION_ID,
			                             SESSION_ID,
			                             OperatorType.EQ,
			                             "[:3]",
			                             true)}).
			                    filterLogic(SESSION_ID);
			// The builder is run once in query-only mode before it is handed to
			// createNativeSQLBatch; that call uses the same builder.
			dataProvider.executeNativeSQL(builder);

			// All rows in this batch share one timestamp, read without re-adjusting the clock to
			// database time.
			final String currentTime = Long.toString(clock.millis());
			final INativeSQLBatchExecutor batch = dataProvider.createNativeSQLBatch(builder);
			for(final Entry<String, ServiceDefinition> session : entries)
			{
				final Map<String, String> preparedValues = new HashMap<>();
				preparedValues.put("[:1]",
				                   currentTime);
				// Calls get() on the state supplier for each session while the batch is built, so
				// the state stored is its value at touch time.
				preparedValues.put("[:2]",
				                   session.getValue().getState().get());
				preparedValues.put("[:3]",
				                   session.getKey());
				batch.addToBatch(preparedValues);
			}
			// Returns one update count per added row, in the order the rows were added.
			updates = batch.executeBatch();
		}
		catch(final Exception e)
		{
			throw new PersistenceException("Cannot update sessions " + sessions.keySet(),
			                               e);
		}
		final ImmutableList.Builder<ServiceDefinition> notUpdated = ImmutableList.builder();
		// A count of zero means no row had that session id, for example because
		// clearFailedSessions had already deleted it.
		for(int i = 0; i < updates.length; i++)
		{
			if(updates[i] == 0)
			{
				notUpdated.add(entries[i].getValue());
			}
		}
		return notUpdated.build();

	}

	/**
	 * Removes every row whose session id is in the given list, through the inherited
	 * deleteByColumn; any failure is wrapped with the ids in the message.
	 */
	@Override
	public void delete(final String... sessionIds) throws PersistenceException
	{
		try
		{
			deleteByColumn(prpcClass,
			                      SESSION_ID,
			                      sessionIds);
		}
		catch(final Exception e)
		{
			throw new PersistenceException("Cannot delete services: " + Arrays.toString(sessionIds),
			                               e);
		}
	}

	/**
	 * Reads the live rows for one service name, meaning rows whose last-seen time is greater than
	 * the SubtractDecimal result of that row's own timeout and the current clock millis. Rows are
	 * ordered by node id ascending and then start time descending, which transform relies on to
	 * keep the newest row per node.
	 */
	@Override
	public ImmutableList<ServiceDefinition> getServicesByName(final String serviceName) throws PersistenceException
	{
		final List<StringMap> results;
		try
		{
			final INativeSQLBuilder builder =
			  getNativeSQLBuilder()

			                    .select(new ProjectionField []{
			                      field(TABLE_ALIAS,
			                            NAME,
			                            NAME),
			                      field(TABLE_ALIAS,
			                            ADDRESS,
			                            ADDRESS),
			                      field(TABLE_ALIAS,
			                            PORT,
			                            PORT),
			                      field(TABLE_ALIAS,
			                            STATE,
			                            STATE),
			                      field(TABLE_ALIAS,
			                            NODE_ID,
			                            NODE_ID),
			                      field(TABLE_ALIAS,
			                            VERSION_FIELD,
			                            VERSION_FIELD),
			                      field(TABLE_ALIAS,
			                            META,
			                            META),
			                      field(TABLE_ALIAS,
			                            TAGS,
			                            TAGS),
			                      field(TABLE_ALIAS,
			                            TIMEOUT,
			                            TIMEOUT),
			                      field(TABLE_ALIAS,
			                            START_TIME,
			                            START_TIME),
			                      field(TABLE_ALIAS,
			                            SESSION_ID,
			                            SESSION_ID)}).
			                    from(prpcClass,
			                                TABLE_ALIAS).where(
			      new Filter []{
			        filter(NAME,
			               NAME,
			               OperatorType.EQ,
			               serviceName,
			               true),
			        filter(LAST_SEEN_DATE_TIME,
			               LAST_SEEN_DATE_TIME,
			               OperatorType.GT,

			               function("SubtractDecimal",
			                        parameter(TABLE_ALIAS + '.' + TIMEOUT),
			                        parameter(Long.toString(clock.
			                                                  millis()),
			                                  true)))}).
			                    orderBy(
			                      new SortType []{
			                        SortType.ASC,
			                        SortType.DESC},
			                      new ProjectionField []{
			                        field(TABLE_ALIAS,
			                              NODE_ID,
			                              NODE_ID),
			                        field(TABLE_ALIAS,
			                              START_TIME,
			                              START_TIME)}).
			                    filterLogic(NAME + AND + LAST_SEEN_DATE_TIME).
			                        setMaxRecords(0);

			// Any exception from building or running the query, and a null result, becomes a
			// PersistenceException naming the service.
			results = dataProvider.executeNativeSQL(builder);
			checkNotNull(results);
		}
		catch(final Exception e)
		{
			throw new PersistenceException("Cannot get [" + serviceName + "] services",
			                               e);
		}
		// Rows come back only after the try block succeeds, so a row that cannot be parsed raises
		// IllegalStateException from toService rather than PersistenceException.
		return transform(results);
	}

	/**
	 * Builds a ServiceDefinition from every row before removing duplicates, so one bad row fails
	 * the whole call.
	 */
	private ImmutableList<ServiceDefinition> transform(final List<StringMap> results)
	{
		final List<ServiceDefinition> services = results.stream().map(this::toService).collect(Collectors.toList());
		// Keep only the first row per node and service name; rows arrive newest start time first per node
		final Map<String, ServiceDefinition> nodeToService = new HashMap<>();
		for(final ServiceDefinition service : services)
		{
			nodeToService.putIfAbsent(service.getNodeId() + '/' + service.getName(),
			                          service);
		}
		// The result follows HashMap iteration order, not the SQL ordering; for example, rows for
		// node n1 with start times 200 and 100 leave only the row with 200.
		return copyOf(nodeToService.values());
	}

	/**
	 * Same projection, liveness filter and ordering as getServicesByName, just without the name
	 * filter, so every live service on every node is returned.
	 */
	@Override
	public ImmutableList<ServiceDefinition> getAllServices() throws PersistenceException
	{
		final List<StringMap> results;
		try
		{
			final INativeSQLBuilder builder =
			  getNativeSQLBuilder()

			                    .select(new ProjectionField [] {
			                                  field(TABLE_ALIAS,
			                                        NAME,
			                                        NAME),
			                                  field(TABLE_ALIAS,
			                                        ADDRESS,
			                                        ADDRESS),
			                                  field(TABLE_ALIAS,
			                                        PORT,
			                                        PORT),
			                                  field(TABLE_ALIAS,
			                                        STATE,
			                                        STATE),
			                                  field(TABLE_ALIAS,
			                                        NODE_ID,
			                                        NODE_ID),
			                                  field(TABLE_ALIAS,
			                                        VERSION_FIELD,
			                                        VERSION_FIELD),
			                                  field(TABLE_ALIAS,
			                                        META,
			                                        META),
			                                  field(TABLE_ALIAS,
			                                        TAGS,
			                                        TAGS),
			                                  field(TABLE_ALIAS,
			                                        TIMEOUT,
			                                        TIMEOUT),
			                                  field(TABLE_ALIAS,
			                                        START_TIME,
			                                        START_TIME),
			                                  field(TABLE_ALIAS,
			                                        SESSION_ID,
			                                        SESSION_ID)}).
			                           from(prpcClass,
			                                       TABLE_ALIAS).where(
			      new Filter [] {
			        filter(LAST_SEEN_DATE_TIME,
			               LAST_SEEN_DATE_TIME,
			               OperatorType.GT,

			               function("SubtractDecimal",
			                        parameter(TABLE_ALIAS + '.' + TIMEOUT),
			                        parameter(Long.toString(clock.
			                                                  millis()),
			                                  true)))}).
			                    orderBy(
			                      new SortType []{
			                                  SortType.ASC,
			                                  SortType.DESC},
			                      new ProjectionField [] {
			                                  field(TABLE_ALIAS,
			                                        NODE_ID,
			                                        NODE_ID),
			                                  field(TABLE_ALIAS,
			                                        START_TIME,
			                                        START_TIME)}).
			                    filterLogic(LAST_SEEN_DATE_TIME).
			                        setMaxRecords(0);

			// The result is null-checked like the other reads before transform runs.
			results = dataProvider.executeNativeSQL(builder);
			checkNotNull(results);
		}
		catch(final Exception e)
		{
			throw new PersistenceException("Cannot get services",
			                               e);
		}
		return transform(results);
	}

	/**
	 * Deletes exactly the rows the read methods leave out: it uses the same SubtractDecimal
	 * expression but with LTE in place of GT, so every row falls on one side or the other for a
	 * given clock reading.
	 */
	@Override
	public void clearFailedSessions() throws PersistenceException
	{
		try
		{
			// The filter is named TIMEOUT and filterLogic refers to it by that name, while the
			// column actually compared is the qualified last-seen column.
			final INativeSQLBuilder builder =
			  getNativeSQLBuilder()
			                    .deleteFromClass(prpcClass,
			                                            TABLE_ALIAS).
			                    where(
			      new Filter []{
			        filter(TIMEOUT,
			               TABLE_ALIAS + '.' + LAST_SEEN_DATE_TIME,
			               OperatorType.LTE,

			               function("SubtractDecimal",
			                        parameter(TABLE_ALIAS + '.' + TIMEOUT),
			                        parameter(Long.toString(clock.
			                                                  millis()),
			                                  true)))}).
			                    filterLogic(TIMEOUT);
			final List<StringMap> results = dataProvider.executeNativeSQL(builder);
			checkNotNull(results);
		}
		catch(final Exception e)
		{
			throw new PersistenceException("Cannot clear failed services",
			                               e);
		}
	}

	/**
	 * Delegates to the inherited truncate for the whole registry class, clearing live and expired
	 * rows alike.
	 */
	@Override
	public void truncate() throws PersistenceException
	{
		truncate(prpcClass,
		               TABLE_ALIAS);
	}

	/**
	 * Counts all rows through the inherited getCount, with no liveness filter, so expired sessions
	 * that have not yet been cleared are included.
	 */
	@Override
	public int entries() throws PersistenceException
	{
		return getCount(prpcClass, TABLE_ALIAS);
	}


	/**
	 * Rebuilds one definition from a result row; meta and tags must hold the JSON written by
	 * insert, and a parse failure is rethrown as IllegalStateException.
	 */
	private ServiceDefinition toService(final StringMap result)
	{
		try
		{
			// The state is copied into a local so the lambda passed to state() returns a fixed
			// value.
			final String state = result.getString(STATE);
			final Map<String, String> meta = MAPPER.readValue(result.getString(META),
			                                                  new TypeReference<Map<String, String>>()
			                                                  {
			                                                  });
			final List<String> tags = MAPPER.readValue(result.getString(TAGS),
			                                           new TypeReference<List<String>>()
			                                           {
			                                           });
			// A blank port becomes null, and a non-numeric port also becomes null because
			// Ints.tryParse returns null. The timeout is stored in milliseconds but passed in
			// seconds, truncated, so 30500 becomes 30. A non-numeric timeout throws
			// NumberFormatException, which the IOException catch does not handle.
			final ServiceDefinition.Builder builder = ServiceDefinition.builder(result.getString(NAME)).
			                                                                   address(result.
			                                                                              getString(ADDRESS)).
			                                                                   port(isBlank(result.
			                                                                                  getString(PORT)) ? null
			                                                                          : Ints.
			                                                                              tryParse(result.getString(PORT))).
			                                                                   sessionId(result.
			                                                                               getString(SESSION_ID)).
			                                                                   state(() -> state).
			                                                                   nodeId(result.getString(NODE_ID)).
			                                                                   version(result.
			                                                                             getString(VERSION_FIELD)).
			                                                                   timeout(TimeUnit.MILLISECONDS.
			                                                                             toSeconds(Long.parseLong(result.getString(TIMEOUT))));
			// Meta pairs and tags are added one at a time because the builder takes them singly.
			for(final Entry<String, String> metaEntries : meta.entrySet())
			{
				builder.meta(metaEntries.getKey(),
				             metaEntries.getValue());
			}
			for(final String tag : tags)
			{
				builder.tag(tag);
			}
			return builder.build();
		}
		catch(final IOException e)
		{
			throw new IllegalStateException("Cannot deserialize record: " + result,
			                                e);
		}
	}
}
