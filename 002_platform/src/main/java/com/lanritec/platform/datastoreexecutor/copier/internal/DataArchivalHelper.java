/*
 * Collects case rows into a DataArchivalBatch, then turns that batch into one native SQL builder
 * that selects the rows to copy. For each row the key is recorded under its class, the class under
 * its mapped table, and the related history class under its table, with duplicates dropped. The
 * builder side emits one sub-query per table, aliased MC1, MC2 and so on, plus PRC sub-queries for
 * reply messages and HC sub-queries for history tables, and joins the aliases into one UNION
 * expression. The projected columns come in a fixed order: pzInsKey, pxObjClass, parentInsKey,
 * pzPVStream, then either a null placeholder or a concatenation of all columns. A batch must be
 * fully populated before getBuilderForCopyToCommandQuery reads it.
 */
package com.lanritec.platform.datastoreexecutor.copier.internal;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.access.TableInformation;
import com.lanritec.pegarules.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.datastore.model.DataArchivalBatch;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.priv.database.sqlgen.NativeSQL;
import com.lanritec.pegarules.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.JoinType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.pegarules.priv.database.sqlgen.model.Filter;
import com.lanritec.pegarules.priv.database.sqlgen.model.Function;
import com.lanritec.pegarules.priv.database.sqlgen.model.FunctionParameter;
import com.lanritec.pegarules.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.pegarules.priv.factory.StringBuilderFactory;
import com.lanritec.pegarules.pub.database.ClassDefinition;
import com.lanritec.pegarules.pub.database.Column;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.StringMap;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-call state: everything gathered lives in the DataArchivalBatch passed between
 * methods, so one shared instance serves all callers.
 */
public class DataArchivalHelper {

	private static final LogHelper oLog = new LogHelper("datastoreexecutor.Archiver."+ DataArchivalHelper.class.getSimpleName());
	/**
	 * Registers this class's revision string with the module version registry when the class
	 * loads.
	 */
	private static final String VERSION =  ModuleVersion.register("$Id:DataArchivalHelper.java$");
	private static final DataArchivalHelper INSTANCE = new DataArchivalHelper();

	/**
	 * Returns the single shared instance created at class load.
	 */
	public static DataArchivalHelper get() {
		return INSTANCE;
	}

	/**
	 * Each StringMap must carry pyObjClass and pyInsKey. The batch gets an empty class name, so
	 * audit joins later resolve their history class from "".
	 */
	public DataArchivalBatch getDataArchivalMetaData(List<StringMap> metadata,
			PRDataProviderForModules dataProvider) throws DatabaseException {
		// LocalDate.toString gives yyyy-MM-dd; stripping the hyphens yields the eight-digit
		// yyyyMMdd date the batch carries.
		LocalDate today = LocalDate.now();
		DataArchivalBatch archivalMetaData = new DataArchivalBatch("", today.toString().replace("-", ""));
		processMetaData(archivalMetaData, metadata, dataProvider);
		return archivalMetaData;
	}

	/**
	 * The parent step must run first, because it writes the first table's query into queryBuilder
	 * itself; every other sub-query is attached to it as a named set query.
	 */
	public INativeSQLBuilder getBuilderForCopyToCommandQuery(DataArchivalBatch metadata,
			PRDataProviderForModules dataProvider) {
		INativeSQLBuilder queryBuilder = dataProvider.getNativeSQLBuilder();
		String setOperationLogic = processParentClasses(metadata, dataProvider, queryBuilder);
		// Each history fragment starts with " UNION ", so it can be appended straight after the
		// parent logic, e.g. "MC1 UNION MC2" + " UNION HC1" gives "MC1 UNION MC2 UNION HC1".
		String setOperationLogicHistory = processHistoryClasses(metadata, dataProvider, queryBuilder);
		queryBuilder.setOperationLogic(setOperationLogic + setOperationLogicHistory);
		return queryBuilder;
	}

	/**
	 * Walks the rows in list order. A key repeated across rows is deduplicated in the class maps
	 * but appended again to the current-transaction list.
	 */
	private void processMetaData(DataArchivalBatch archivalMetaData, List<StringMap> results,
			PRDataProviderForModules dataProvider) throws DatabaseException {
		for (StringMap map : results) {
			String caseClass = map.getString("pyObjClass");
			String caseInskey = map.getString("pyInsKey");

			oLog.debug(String.format("Currently processing class %s and key %s", caseClass, caseInskey));
			// processMainClass must precede processHistory: the stand-alone history branch reads
			// this class's key list from getClassesToKeysMap().
			processMainClass(archivalMetaData, caseClass, caseInskey, dataProvider);
			processHistory(archivalMetaData, caseClass, caseInskey, dataProvider);
			// Records every processed key, whether or not its class was found in the class map.
			addKeyInCurrentListOfKeys(archivalMetaData, caseInskey);
		}
	}

	/**
	 * The key is always stored under the class. The class reaches the table map only when a class
	 * definition exists, so an unknown class has keys but produces no sub-query.
	 */
	private void processMainClass(DataArchivalBatch archivalMetaData, String caseClass, String caseInskey,
			PRDataProviderForModules dataProvider) throws DatabaseException {
		updateMap(archivalMetaData.getClassesToKeysMap(), caseClass, caseInskey);
		populateTableMap(archivalMetaData.getTableToClassesMap(), caseClass, dataProvider);
	}

	/**
	 * Classes with no definition get no history entry at all. A stand-alone class or a class-group
	 * root uses its own "History-" class; a group member uses its group's history class.
	 */
	private void processHistory(DataArchivalBatch archivalMetaData, String caseClass, String caseInskey,
			PRDataProviderForModules dataProvider) throws DatabaseException {
		ClassDefinition classDef = dataProvider.getClassMap().getDefOrNull(caseClass);
		if (classDef != null) {
			ClassDefinition classGroupDef = classDef.getClassGroup();
			
			if (isClassGroupOrStandAloneClass(classGroupDef, caseClass)) {
				oLog.debug(String.format("Class %s does not belong to classgroup or is a classgroup", caseClass));
				processHistoryClass(archivalMetaData, caseClass, caseInskey, dataProvider);
			} else {
				processHistoryClassForMember(archivalMetaData, caseClass, classGroupDef, caseInskey, dataProvider);
			}
		}
	}

	/**
	 * True when there is no class group, or when the class is itself the group's root class.
	 */
	private boolean isClassGroupOrStandAloneClass(ClassDefinition classGroupDef, String caseClass) {
		return classGroupDef == null
				  || classGroupDef.getName().equals(caseClass);
	}

	/**
	 * For class X this uses "History-X", and registers its table only if that history class is
	 * defined.
	 */
	private void processHistoryClass(DataArchivalBatch archivalMetaData, String caseClass, String caseInskey,
			PRDataProviderForModules dataProvider) throws DatabaseException {
		String historyClassName = "History-" + caseClass;
		populateTableMap(archivalMetaData.getHistoryTableToClassesMap(), historyClassName, dataProvider);
		// This stores the main class's key list object itself, not a copy, unless an entry already
		// exists. When it is stored, the history class and the case class share one list, so the
		// updateMap call below usually finds the key already present.
		archivalMetaData.getHistoryClassesToKeysMap().putIfAbsent(historyClassName, archivalMetaData.getClassesToKeysMap().get(caseClass));
		updateMap(archivalMetaData.getHistoryClassesToKeysMap(), historyClassName, caseInskey);
	}

	private void processHistoryClassForMember(DataArchivalBatch archivalMetaData, String caseClass,
			ClassDefinition classGroupDef, String caseInskey, PRDataProviderForModules dataProvider)
			throws DatabaseException {
		oLog.debug(String.format("Class %s belongs to classgroup %s", caseClass, classGroupDef.getName()));
		ClassDefinition classGroupHistory = dataProvider.getClassMap()
				.getDefOrNull("History-" + classGroupDef.getName());
		if (classGroupHistory != null) {
			updateMap(archivalMetaData.getHistoryTableToClassesMap(), classGroupHistory.getTable().getFullyQualifiedTableName(),
					classGroupHistory.getName());
			updateMap(archivalMetaData.getHistoryClassesToKeysMap(), classGroupHistory.getName(), caseInskey);
		}
	}

	/**
	 * Looks up the class's table and files the class under the fully qualified table name; several
	 * classes can share one table entry.
	 */
	private void populateTableMap(Map<String, List<String>> targetMap, String caseClass,
			PRDataProviderForModules dataProvider) throws DatabaseException {
		ClassDefinition classDef = dataProvider.getClassMap().getDefOrNull(caseClass);
		if (classDef != null) {
			updateMap(targetMap, classDef.getTable().getFullyQualifiedTableName(), caseClass);
		}
	}

	/**
	 * Appends value to the list under key, creating the list on first use. The contains check
	 * keeps each list free of duplicates; it scans the whole list, so cost grows with list length.
	 */
	private void updateMap(Map<String, List<String>> targetMap, String key, String value) {
		if (!targetMap.containsKey(key)) {
			List<String> insKeys = new ArrayList<>();
			insKeys.add(value);
			targetMap.put(key, insKeys);
		} else if (!targetMap.get(key).contains(value)) {
			targetMap.get(key).add(value);
		}
	}

	/**
	 * Adds the key to the batch's list of cases handled in this run.
	 */
	private void addKeyInCurrentListOfKeys(DataArchivalBatch archivalMetaData, String caseInskey) {
		archivalMetaData.getCasesInCurrentTransaction().add(caseInskey);
	}

	/**
	 * Walks the table-to-classes map with a counter that starts at 1 and rises once per table.
	 * Example: tables T1 and T2, with T2 holding PegaSocial-Message, give "MC1 UNION MC2 UNION
	 * PRC2".
	 */
	private String processParentClasses(DataArchivalBatch metadata, PRDataProviderForModules dataProvider,
			INativeSQLBuilder queryBuilder) {
		boolean isFirstTable = true;
		int suffix = 1;
		StringBuilder setOperationLogic = StringBuilderFactory.acquire();
		try {
			for (String tableName : metadata.getTableToClassesMap().keySet()) {
				if (isFirstTable) {
					// Blob presence is judged only from the first class listed for the table,
					// since all its classes share that table.
					boolean hasBlob = hasBlob(metadata.getTableToClassesMap().get(tableName).get(0), dataProvider);
					// The first table's query goes into the caller's builder itself, not into a
					// separate set query, and its alias opens the expression without a leading
					// UNION.
					generateQuery(queryBuilder, "MC" + suffix, metadata.getTableToClassesMap().get(tableName),
							getAllInsKeys(metadata.getTableToClassesMap().get(tableName), metadata.getClassesToKeysMap()),
							"pzInsKey", metadata.getClassName(), hasBlob, false, dataProvider);

					setOperationLogic = setOperationLogic.append("MC").append(suffix);
					checkAndProcessPulseReplies(metadata, dataProvider, queryBuilder, suffix, setOperationLogic, tableName);				
					isFirstTable = false;
				} else {
					queryBuilder.addSetQuery(
							getSetQuery(metadata.getTableToClassesMap().get(tableName), "MC" + suffix,
									getAllInsKeys(metadata.getTableToClassesMap().get(tableName),
											metadata.getClassesToKeysMap()),
									"pzInsKey", metadata.getClassName(), false, dataProvider),
							"MC" + suffix);
					// Later tables go into fresh builders registered under their alias, each
					// joined with " UNION ".
					setOperationLogic = setOperationLogic.append(" ").append("UNION").append(" ")
							.append("MC").append(suffix);
					checkAndProcessPulseReplies(metadata, dataProvider, queryBuilder, suffix, setOperationLogic, tableName);				
				}
				suffix++;
			}
			// Nulling the reference keeps the finally block from releasing a builder that was
			// already handed to exchangeForString. A release happens only when an exception leaves
			// it set.
			String setOperation = StringBuilderFactory.exchangeForString(setOperationLogic);
			setOperationLogic = null;
			return setOperation;
		}
		finally {
			if (setOperationLogic != null)
			StringBuilderFactory.release(setOperationLogic);
		}		
	}

	/**
	 * Appends to the caller's StringBuilder in place, so the PRC alias lands right after the
	 * table's MC alias. The suffix is shared so MC2 and PRC2 belong to the same table.
	 */
	private void checkAndProcessPulseReplies(DataArchivalBatch metadata, PRDataProviderForModules dataProvider,
			INativeSQLBuilder queryBuilder, int suffix, StringBuilder setOperationLogic, String tableName) {
		// A reply sub-query is added only for tables whose class list includes PegaSocial-Message.
		if (addPulseReplies(metadata.getTableToClassesMap().get(tableName))) {
			queryBuilder.addSetQuery(getSetQuery(metadata.getTableToClassesMap().get(tableName), "PRC" + suffix,
					getAllInsKeys(metadata.getTableToClassesMap().get(tableName), metadata.getClassesToKeysMap()),
					"pzInsKey", metadata.getClassName(), true, dataProvider),
					"PRC" + suffix);
			setOperationLogic = setOperationLogic.append(" ").append("UNION").append(" ")
					.append("PRC").append(suffix);
		}
	}

	private boolean addPulseReplies(List<String> classes) {
		return classes.contains("PegaSocial-Message");
	}

	/**
	 * Mirrors the parent step, but every history table becomes a set query. Rows are matched on
	 * pxHistoryForReference against the case keys collected for the history classes.
	 */
	private String processHistoryClasses(DataArchivalBatch metadata, PRDataProviderForModules dataProvider,
			INativeSQLBuilder queryBuilder) {
		int suffix = 1;
		StringBuilder historySetOperation = StringBuilderFactory.acquire();
		try {
			// When there are no history tables, the loop never runs and the method returns an
			// empty string, leaving the parent logic unchanged.
			for (String tableName : metadata.getHistoryTableToClassesMap().keySet()) {
				queryBuilder.addSetQuery(
						getSetQuery(metadata.getHistoryTableToClassesMap().get(tableName), "HC" + suffix,
								getAllInsKeys(metadata.getHistoryTableToClassesMap().get(tableName),
										metadata.getHistoryClassesToKeysMap()),
								"pxHistoryForReference", metadata.getClassName(), false, dataProvider),
						"HC" + suffix);
				historySetOperation = historySetOperation.append(" ").append("UNION").append(" ")
						.append("HC").append(suffix);
				suffix++;
			}

			String setOperation = StringBuilderFactory.exchangeForString(historySetOperation);
			historySetOperation = null;
			return setOperation;
		}
		finally {if (historySetOperation != null)
			StringBuilderFactory.release(historySetOperation);}		
	}

	/**
	 * Builds a standalone builder for one sub-query. Like the first-table path, it picks blob or
	 * blobless columns from the first class in the list.
	 */
	private INativeSQLBuilder getSetQuery(List<String> classList, String prefix, List<String> insKeys,
			String keyFilterProperty, String caseClass, boolean isPulseReplies, PRDataProviderForModules dataProvider) {
		boolean hasBlob = hasBlob(classList.get(0), dataProvider);
		INativeSQLBuilder setQueryBuilder = dataProvider.getNativeSQLBuilder();
		generateQuery(setQueryBuilder, prefix, classList, insKeys, keyFilterProperty, caseClass, hasBlob,
				isPulseReplies,   dataProvider);
		return setQueryBuilder;
	}

	/**
	 * Step order: projection, FROM with the alias, the attachment join, the audit join, then
	 * filters. The reply join is added only for reply sub-queries on PegaSocial-Message.
	 */
	private void generateQuery(INativeSQLBuilder queryBuilder, String prefix, List<String> classList,
			List<String> insKeys, String keyFilterProperty, String caseClass, boolean hasBlob, boolean isPulseReplies,
			PRDataProviderForModules dataProvider) {
		if (hasBlob) {
			generateSelectClause(queryBuilder, classList.get(0), prefix, isPulseReplies);
		} else {
			// When no columns can be read for a blobless table, this adds no projection at all,
			// and the rest of the query is still built.
			generateSelectClauseForBlobless(queryBuilder, classList.get(0), prefix, isPulseReplies, dataProvider);
		}
		queryBuilder.from(classList.get(0), prefix);
		addJoinToBuilder(queryBuilder, classList.get(0), prefix);
		addJoinToBuilderForAudit(queryBuilder, classList.get(0), caseClass, prefix, dataProvider);
		if (classList.get(0).equals("PegaSocial-Message")) {
			generateFiltersForSocialMessage(queryBuilder, classList, insKeys, keyFilterProperty, prefix, isPulseReplies);
			if (isPulseReplies) {
				addJoinToBuilderForReplies(queryBuilder, classList.get(0), prefix);
			}
		} else {
			generateFilters(queryBuilder, classList, insKeys, keyFilterProperty, prefix);
		}
	}

	/**
	 * Gathers the keys of every class sharing the table, in class order. Each class must have an
	 * entry in sourceMap, otherwise addAll receives null.
	 */
	private List<String> getAllInsKeys(List<String> classes, Map<String, List<String>> sourceMap) {
		List<String> allKeys = new ArrayList<>();
		for (String className : classes) {
			allKeys.addAll(sourceMap.get(className));
		}
		return allKeys;
	}

	/**
	 * Filter A limits rows to the listed classes, filter B to the collected keys, and both must
	 * hold.
	 */
	private void generateFilters(INativeSQLBuilder queryBuilder, List<String> classNames, List<String> insKeys,
			String keyFilterProperty, String prefix) {
		queryBuilder.where(new Filter[] { NativeSQL.filter("A", prefix + getDotPrefixedTo("pxObjClass"), OperatorType.IN,
				classNames.toArray(new String[classNames.size()])),
				NativeSQL.filter("B", prefix + getDotPrefixedTo(keyFilterProperty), OperatorType.IN,
						insKeys.toArray(new String[insKeys.size()])) })
				.filterLogic("A AND B");
	}

	/**
	 * The same two filters plus a check on pyReplyTo split messages into two groups. Top-level
	 * messages need pyReplyTo to be null; replies need it to be set.
	 */
	private void generateFiltersForSocialMessage(INativeSQLBuilder queryBuilder, List<String> classNames,
			List<String> insKeys, String keyFilterProperty, String prefix, boolean isPulseReplies) {
		if (isPulseReplies) {
			queryBuilder.where(
					new Filter[] { NativeSQL.filter("A", prefix + getDotPrefixedTo("pxObjClass"), OperatorType.IN,
							classNames.toArray(new String[classNames.size()])),
							NativeSQL.filter("B", prefix + getDotPrefixedTo(keyFilterProperty), OperatorType.IN,
									insKeys.toArray(new String[insKeys.size()])),
							NativeSQL.filter("C",  prefix + getDotPrefixedTo("pyReplyTo"),
									OperatorType.ISNOTNULL, "", false) })
					.filterLogic("A AND B AND C");
		} else {
			queryBuilder.where(
					new Filter[] { NativeSQL.filter("A", prefix + getDotPrefixedTo("pxObjClass"), OperatorType.IN,
							classNames.toArray(new String[classNames.size()])),
							NativeSQL.filter("B", prefix + getDotPrefixedTo(keyFilterProperty), OperatorType.IN,
									insKeys.toArray(new String[insKeys.size()])),
							NativeSQL.filter("C",  prefix + getDotPrefixedTo("pyReplyTo"),
									OperatorType.ISNULL, "", false)

					}).filterLogic("A AND B AND C");
		}
		
	}

	private String getDotPrefixedTo(String propertyName) {
		return "." + propertyName;
	}

	/**
	 * The blob path copies pzPVStream and projects a typed null as ConcatenatedColumn, so it lines
	 * up column for column with the blobless projection.
	 */
	private void generateSelectClause(INativeSQLBuilder queryBuilder, String className, String prefix,
			boolean isPulseReplies) {
		queryBuilder.select(new ProjectionField[] {
				NativeSQL.field(prefix, "pzInsKey", "pzInsKey"),
				NativeSQL.field(prefix, "pxObjClass", "pxObjClass"),
				getParentInsKeyField(prefix, className, isPulseReplies),
				NativeSQL.field(prefix, "pzPVStream", "pzPVStream"),
				NativeSQL.nullField(ColumnType.VARCHAR, "ConcatenatedColumn") });
	}

	/**
	 * The blobless path mirrors that shape the other way round: pzPVStream becomes a typed null
	 * and the row data is carried in one concatenated expression.
	 */
	private void generateSelectClauseForBlobless(INativeSQLBuilder queryBuilder, String className, String prefix,
			boolean isPulseReplies, PRDataProviderForModules dataProvider) {
		List<String> columnNames = getColumnsList(className, dataProvider);
		// An empty list must not reach the concatenation builder, which reads the first element
		// without a size check.
		if (!columnNames.isEmpty()) {
			queryBuilder.select(new ProjectionField[] { NativeSQL.field(prefix, "pzInsKey", "pzInsKey"),
					NativeSQL.field(prefix, "pxObjClass", "pxObjClass"),
					getParentInsKeyField(prefix, className, isPulseReplies),
					NativeSQL.nullField(ColumnType.BYTEA, "pzPVStream"),
					NativeSQL.field(getConcatFunctionForAllColumns(columnNames, prefix)) });
		} else {
			oLog.debug("Unable to fetch columns list Or No columns exist in the table maped to" + className
					+ "so skipping the concatenation query");
		}
	}

	/**
	 * The checks run in order, so a reply to a PegaSocial-Message takes its parent from the joined
	 * "pulsewithreplies" row. For Data-WorkAttach and FLAudit- classes, parentInsKey comes from
	 * the joined "linkattach" and "history" aliases. Any other class uses its own pzInsKey.
	 */
	private ProjectionField getParentInsKeyField(String prefix, String className, boolean isPulseReplies) {
		if (className.startsWith("History-")) {
			return NativeSQL.field(prefix, "pxHistoryForReference", "parentInsKey");
		} else if (className.equals("Link-Attachment")) {
			return NativeSQL.field(prefix, "pxLinkedRefFrom", "parentInsKey");
		} else if (className.equals("PegaSocial-Message") && !isPulseReplies) {
			return NativeSQL.field(prefix, "pyIndirectObjectID", "parentInsKey");
		} else if (className.equals("PegaSocial-Message")) {
			return NativeSQL.field("pulsewithreplies", "pyIndirectObjectID", "parentInsKey");
		} else if (className.startsWith("Data-WorkAttach")) {
			return NativeSQL.field("linkattach", "pxLinkedRefFrom", "parentInsKey");
		} else if (className.startsWith("FLAudit-")) {
			return NativeSQL.field("history", "pxHistoryForReference", "parentInsKey");
		} else {
			return NativeSQL.field(prefix, "pzInsKey", "parentInsKey");
		}
	}

	/**
	 * Links each reply row to the message it replies to: pulsewithreplies.pzInsKey equals the
	 * reply's pyReplyTo.
	 */
	private void addJoinToBuilderForReplies(INativeSQLBuilder queryBuilder, String className, String prefix) {
		if (!className.startsWith("PegaSocial-Message")) {
			return;
		}
		queryBuilder.join("pulsewithreplies", "PegaSocial-Message", JoinType.INNER, "A",
				new Filter[] { NativeSQL.filter("A", "pulsewithreplies" + getDotPrefixedTo("pzInsKey"),
						OperatorType.EQ, prefix + getDotPrefixedTo("pyReplyTo"), false) });
	}

	/**
	 * For attachment classes, finds the Link-Attachment row whose pxLinkedRefTo is this row's
	 * pzInsKey, which exposes its pxLinkedRefFrom as the parent.
	 */
	private void addJoinToBuilder(INativeSQLBuilder queryBuilder, String className, String prefix) {
		if (!className.startsWith("Data-WorkAttach")) {
			return;
		}
		queryBuilder.join("linkattach", "Link-Attachment", JoinType.INNER, "A",
				new Filter[] { NativeSQL.filter("A", "linkattach" + getDotPrefixedTo("pxLinkedRefTo"),
						OperatorType.EQ, prefix + getDotPrefixedTo("pzInsKey"), false) });
	}

	/**
	 * For audit classes, joins the history class worked out from the batch's class name, matching
	 * history.pzInsKey to the audit row's pxHistoryReference.
	 */
	private void addJoinToBuilderForAudit(INativeSQLBuilder queryBuilder, String className, String caseClass,
			String prefix, PRDataProviderForModules dataProvider) {
		if (!className.startsWith("FLAudit-"))
			return;

		String historyClassName = getHistoryClassName(caseClass, dataProvider);
		queryBuilder.join("history", historyClassName, JoinType.INNER, "A",
				new Filter[] {
						NativeSQL.filter("A", "history" + getDotPrefixedTo("pzInsKey"), OperatorType.EQ,
								prefix + getDotPrefixedTo("pxHistoryReference"), false) });
	}

	/**
	 * Uses the same class-group rule as processHistory. It returns null when the class is
	 * undefined, or when the group's history class is undefined.
	 */
	private String getHistoryClassName(String className, PRDataProviderForModules dataProvider) {
		String historyClassName = null;
		ClassDefinition classDef = dataProvider.getClassMap().getDefOrNull(className);
		if (classDef != null) {
			ClassDefinition classGroupDef = classDef.getClassGroup();
			if (classGroupDef == null || classGroupDef.getName().equals(className)) {
				historyClassName = "History-" + className;
			} else {
				ClassDefinition classGroupHistory = dataProvider.getClassMap()
						.getDefOrNull("History-" + classGroupDef.getName());
				if (classGroupHistory != null) {
					historyClassName = classGroupHistory.getName();
				}
			}
		}
		return historyClassName;
	}

	/**
	 * Returns a newly built list each call, so the concatenation builder can safely consume it.
	 * The list is empty when no table information exists for the class.
	 */
	List<String> getColumnsList(String className, PRDataProviderForModules dataProvider) {
		List<String> columnNames = new ArrayList<>();
		TableInformation tableInfo = dataProvider.getTableInformation(className);
		if (tableInfo != null) {
			Collection<Column> columnsCollection = tableInfo.getColumnList();
			for (Column column : columnsCollection) {
				columnNames.add(column.getName());
			}		
		} 		
		return columnNames;
	}

	/**
	 * Missing table information is logged and treated as "no blob", which sends the class down the
	 * blobless path.
	 */
	boolean hasBlob(String className, PRDataProviderForModules dataProvider) {
		boolean hasBlob = false;
		TableInformation tableInfo = dataProvider.getTableInformation(className);
		if (tableInfo != null) {
			hasBlob = tableInfo.hasStream();
		} else {
			oLog.error("Error determing if the table mapped to class : "+className+" has blob");
		}
		return hasBlob;
	}
	/**
	 * Wraps the nested parameter tree built below in one outer Concatenate call.
	 */
	private Function getConcatFunctionForAllColumns(List<String> columnNames, String prefix) {
		return NativeSQL.function("Concatenate", getParametersForConcatFunction(columnNames, prefix));
	}

	// Builds nested Concatenate calls of "name", "prefix.name", "=" per column, joined by "&&&&@@@@".
	// Consumes the given list.
	private FunctionParameter[] getParametersForConcatFunction(List<String> columnNames, String prefix) {
		FunctionParameter[] params = new FunctionParameter[3];
		int size = columnNames.size();
		// Base case: a single column yields just its name, its prefixed column reference and "=".
		if (size == 1) {
			params[0] = NativeSQL.parameter(columnNames.get(0));
			params[1] = NativeSQL.parameter(prefix + "." + columnNames.get(0));
			params[2] = NativeSQL.parameter("=");
			return params;
		}
		// Example for columns [a, b, c] under alias MC1: the parameters are Concatenate(a, MC1.a,
		// =), then Concatenate over [b, c] built the same way, then the separator. Recursion goes
		// one level deeper per column.
		params[0] = NativeSQL.parameter(NativeSQL.function("Concatenate",
				new FunctionParameter[] { NativeSQL.parameter(columnNames.get(0)),
						NativeSQL.parameter(prefix + "." + columnNames.get(0)),
						NativeSQL.parameter("=") }));
		// Dropping the head column shortens the list for the recursive call until only one column
		// remains.
		columnNames.remove(0);
		params[1] = NativeSQL
				.parameter(NativeSQL.function("Concatenate", getParametersForConcatFunction(columnNames, prefix)));
		params[2] = NativeSQL.parameter("&&&&@@@@");
		return params;
	}

	/**
	 * Each StringMap must carry insClass and insKey. Unlike getDataArchivalMetaData, the caller
	 * supplies the batch's class name and date.
	 */
	public DataArchivalBatch getDataArchivalMetaDataFrmResolvedInsKeys(String className, List<StringMap> metadata,
			String resolvedDate, PRDataProviderForModules dataProvider) throws DatabaseException {
		DataArchivalBatch archivalMetaData = new DataArchivalBatch(className, resolvedDate);
		processMetaDataFrmResolvedInsKeys(archivalMetaData, metadata, dataProvider);
		return archivalMetaData;
	}

	private void processMetaDataFrmResolvedInsKeys(DataArchivalBatch archivalMetaData, List<StringMap> results,
			PRDataProviderForModules dataProvider) throws DatabaseException {
		// Runs the same per-row steps as processMetaData, but reads insClass and insKey instead.
		String caseClass = "";
		for (StringMap map : results) {
			caseClass = map.getString("insClass");
			String caseInskey = map.getString("insKey");

			oLog.debug(String.format("Currently processing class %s and key %s", caseClass, caseInskey));
			processMainClass(archivalMetaData, caseClass, caseInskey, dataProvider);
			processHistory(archivalMetaData, caseClass, caseInskey, dataProvider);
			addKeyInCurrentListOfKeys(archivalMetaData, caseInskey);
		}
	}
	/**
	 * Returns distinct property names whose mode is "String" and that are defined on the class or
	 * any of its ancestors.
	 */
	public List<StringMap> getListofTopLevelPropertiesInClassHierarchy(String caseClass, ClassDefinition classDef,
			PRDataProviderForModules dataProvider) {
		List<String> candidateClasses = classDef.getAllAncestorClassesListWithoutDuplicates();
		// Adds the class itself to the ancestor list so that its own properties are matched too.
		candidateClasses.add(caseClass);
		// The cast to NativeSQLBuilder is needed to reach setSecurityEnabled, which this lookup
		// turns off.
		INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder())
				.setSecurityEnabled(false).select(new ProjectionField[] {
						NativeSQL.field("properties", "pyPropertyName", "pyPropertyName") })
				.distinct().from("Rule-Obj-Property", "properties")
				.where(new Filter[] {
						NativeSQL.filter("A", "properties.pyClassName", OperatorType.IN,
								candidateClasses.toArray(new String[candidateClasses.size()])),
						NativeSQL.filter("B", "properties.pyPropertyMode",
								OperatorType.EQ, "String", true) })
				.filterLogic("A AND B")
				.setMaxRecords(0L);
		return dataProvider.executeNativeSQL(queryBuilder);
	}


	
}
