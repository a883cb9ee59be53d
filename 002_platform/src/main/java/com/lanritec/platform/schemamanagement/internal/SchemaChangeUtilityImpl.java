/*
 * Implements the schema change contract by pairing table-model code with a legacy utility, to
 * which many calls are simply forwarded. Imported DDL is validated one statement at a time and
 * stamped with an import source. It is then grouped per database into grant and table-change
 * batches and executed, with grants first. Live tables are read into Table models, optionally
 * renamed or with view references restored, and can be exported to XML or cloned into a new table
 * whose DDL comes from a TableDelta. The constructor registers this instance with the legacy
 * utility, so each holds a reference to the other.
 */
package com.lanritec.platform.schemamanagement.internal;

import com.google.common.base.Strings;
import com.lanritec.pegarules.data.external.access.EngineDatabase;
import com.lanritec.pegarules.data.external.ddlcomp.LegacySchemaChangeUtility;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.PegaClassDefinition;
import com.lanritec.pegarules.priv.database.PegaTableTypes;
import com.lanritec.pegarules.priv.database.TableClassMappingInfo;
import com.lanritec.pegarules.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.pegarules.priv.sysmgmt.ColumnChange;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.ClassDefinition;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TableDelta;
import com.lanritec.platform.schemageneration.table.TableFactory;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;
import com.lanritec.platform.schemamanagement.SchemaChangeUtility;
import com.lanritec.platform.schemamanagement.SchemaManagementException;
import com.lanritec.platform.schemamanagement.dbinfo.DBInfoFactory;
import com.lanritec.platform.schemamanagement.internal.generators.ImportDDLGenerator;
import com.lanritec.platform.schemamanagement.internal.generators.ImportDDLGeneratorFactory;
import com.lanritec.platform.schemamanagement.internal.table.MappedClassPopulator;
import com.lanritec.platform.schemamanagement.internal.table.TableRenamingHelperFactory;
import com.lanritec.platform.schemamanagement.mt.MultiTenantPolicyFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every collaborator is final and set once in the constructor; the DBInfoMap is fetched from the
 * factory a single time, so all later database lookups read that same map.
 */
public class SchemaChangeUtilityImpl implements SchemaChangeUtility {
	
	/**
	 * Registers the revision marker with ModuleVersion when the class loads.
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final Logger slf4jLog = LoggerFactory.getLogger(SchemaChangeUtilityImpl.class);

	private final LegacySchemaChangeUtility legacySchemaChangeUtility;
	/**
	 * Per-database info, looked up by database name for platform checks, table reads, DDL
	 * generation, renaming helpers and cloning.
	 */
	private final DBInfoMap infoMap;
	private final TableFactory tableFactory;
	private final MappedClassPopulator mappedClassPopulator;
	/**
	 * Typed as EngineDatabase because schema DDL execution and class-definition lookups are called
	 * on it; the constructor casts the injected Database, so a Database of any other type fails
	 * with ClassCastException at construction.
	 */
	private final EngineDatabase db;
	private final ImportDDLGeneratorFactory importDDLGeneratorFactory;
	private final TableRenamingHelperFactory tableRenamingHelperFactory;
	private final SystemSettings systemSettings;
	/**
	 * The current PRThread is obtained only when clone privileges are checked, so it is resolved
	 * at call time rather than at construction.
	 */
	private final Supplier<PRThread> threadSupplier;
	private final MultiTenantPolicyFactory multiTenantPolicyFactory;

	@Inject
	public SchemaChangeUtilityImpl(LegacySchemaChangeUtility legacySchemaChangeUtility, Database db,
			DBInfoFactory infoFactory, TableFactory tableFactory, MappedClassPopulator mappedClassPopulator,
			ImportDDLGeneratorFactory importDDLGeneratorFactory, TableRenamingHelperFactory tableRenamingHelperFactory,
			SystemSettings systemSettings, Supplier<PRThread> threadSupplier,
			MultiTenantPolicyFactory multiTenantPolicyFactory) {
		this.legacySchemaChangeUtility = legacySchemaChangeUtility;
		this.db = (EngineDatabase) db;
		this.infoMap = infoFactory.getDBInfoMap();
		this.tableFactory = tableFactory;
		this.mappedClassPopulator = mappedClassPopulator;
		this.importDDLGeneratorFactory = importDDLGeneratorFactory;
		this.tableRenamingHelperFactory = tableRenamingHelperFactory;
		this.systemSettings = systemSettings;
		this.threadSupplier = threadSupplier;
		this.multiTenantPolicyFactory = multiTenantPolicyFactory;
		// Gives the legacy utility a back reference to this instance before the constructor
		// returns.
		legacySchemaChangeUtility.setNewSchemaChangeUtility(this);
	}

	@Override
	public void applyImportDDL(List<DDLWrapper> ddlWrapperList) throws SchemaManagementException {

		// A null or empty list only logs and returns; otherwise every element is cast to
		// IDDLExecutionWrapper, so each DDLWrapper passed in must implement it.
		if (ddlWrapperList == null || ddlWrapperList.isEmpty()) {
			slf4jLog.info("No DDL changes were provided to apply.");
			return;
		}

		// are there any DDL actions in the list that can't be applied to the system?
		Map<String, List<IDDLExecutionWrapper>> grants = new HashMap<>();
		Map<String, List<IDDLExecutionWrapper>> tableChanges = new HashMap<>();
		// All validation happens while grouping, before any execution, so one bad statement aborts
		// the whole import: with three wrappers where the second is a type change, none of the
		// three runs.
		for (DDLWrapper ddlWrapper : ddlWrapperList) {
			IDDLExecutionWrapper wrapper = (IDDLExecutionWrapper) ddlWrapper;

			validateCrossVendorPortability(wrapper);
			validateRequiredChange(wrapper);
			validateTypeChange(wrapper);

			// Stamps the import change source on each wrapper before it is executed.
			wrapper.setExecutionSource(ChangeLogConstants.changeSource.IMPORT.getValue());

			String dbName = wrapper.getDatabaseName();
			// Grants coming from another database go to their own map and everything else counts
			// as a table change; both maps are keyed by the wrapper's database name, so statements
			// for databases A and B run as separate executeDBSchemaDDL calls.
			Map<String, List<IDDLExecutionWrapper>> wrapperMap = wrapper.isGrantFromOtherDB() ? grants : tableChanges;
			List<IDDLExecutionWrapper> wrapperList = wrapperMap.computeIfAbsent(dbName, k -> new ArrayList<>());
			wrapperList.add(wrapper);
		}

		// Every grant batch runs before any table-change batch, and database order within each map
		// follows HashMap key iteration, which is not defined. A DatabaseException stops the
		// remaining batches and is rethrown wrapped; batches that already ran are not reverted
		// here.
		try {
			for (String dbName : grants.keySet()) {
				db.executeDBSchemaDDL(grants.get(dbName), dbName, null, null);
			}
			for (String dbName : tableChanges.keySet()) {
				db.executeDBSchemaDDL(tableChanges.get(dbName), dbName, null, null);
			}
		} catch (DatabaseException e) {
			throw new SchemaManagementException(e);
		}
	}

	/**
	 * Rejects any statement flagged as a type change, on every platform, after logging the
	 * statement so the operator can see which one failed.
	 */
	private void validateTypeChange(IDDLExecutionWrapper wrapper) throws SchemaManagementException {
		if (wrapper.isTypeChange()) {
			slf4jLog.error(
					"The following SQL statement will fail because type changes are not allowed.  Please consult your System Administrator or DBA for next steps.");
			slf4jLog.error("     {}", wrapper.getStatement());
			throw new SchemaManagementException(
					"Failed to apply schema changes - there is a type change.");
		}
	}

	/**
	 * Requirement changes are rejected only when the DBInfo for the wrapper's database reports a
	 * z/OS platform; on other platforms they pass through.
	 */
	private void validateRequiredChange(IDDLExecutionWrapper wrapper) throws SchemaManagementException {
		if (wrapper.isRequiredChange() && infoMap.getInfoForDB(wrapper.getDatabaseName()).getPlatform().isZos()) {
			slf4jLog.error(
					"The following statement contains a column requirement change.  Please consult your DBA or System Administrator.");
			slf4jLog.error("     {}", wrapper.getStatement());
			throw new SchemaManagementException(
					"Failed to apply schema changes - there is a column requirement change.");
		}
	}

	/**
	 * Fails only when both conditions hold: the statement contains non-importable objects and it
	 * was exported from a different vendor. A same-vendor export with such objects passes, as does
	 * a cross-vendor export without them.
	 */
	private void validateCrossVendorPortability(IDDLExecutionWrapper wrapper) throws SchemaManagementException {
		if (wrapper.containsNonImportableObjects() && (wrapper.wasExportedFromSameDBVendor() == false)) {
			// The legacy integer type codes are converted to DBPlatform descriptions only for the
			// log message.
			String srcDBType = DBPlatform.fromLegacyInt(wrapper.getSourceDBType()).getDBTypeDescription();
			String tgtDBType = DBPlatform.fromLegacyInt(wrapper.getTargetDBType()).getDBTypeDescription();

			slf4jLog.error(
					"This schema change can't be applied automatically because it contains potentially vendor specific constructs ");
			slf4jLog.error(
					"that were exported from a different database vendor that may not be portable on your database platform: ");
			slf4jLog.error("");
			slf4jLog.error("\t{}", wrapper.getStatement());
			slf4jLog.error("");
			slf4jLog.error("(Export Platform: {}, Import Platform: {})", srcDBType, tgtDBType);
			slf4jLog.error("");
			slf4jLog.error(
					"Please manually reconcile and apply schema changes and re-import this application archive.");

			throw new SchemaManagementException(
					"This schema change needs to be applied manually as it contains vendor specific constructs that may not be portable across database platforms -- see the log for more details.");
		}
	}

	@Override
	public List<DDLWrapper> generateDDL(Map<String, String> remappedTables,
			Map<String, TargetDatabaseTable> projectedTableToSchemaMapping, Map<String, Table> tableMap) {
		// A fresh generator is built on every call from the shared info map and the caller's
		// remapping, table and target-schema maps; its output is returned unchanged.
		ImportDDLGenerator ddlGenerator = importDDLGeneratorFactory.create(infoMap, remappedTables, tableMap,
				projectedTableToSchemaMapping);
		return ddlGenerator.generateDDL();
	}

	/**
	 * Reads through the five-argument readTable, so renaming is never undone, then serialises the
	 * model; a SchemaGenerationException raised here is wrapped.
	 */
	@Override
	public String exportTableToXML(String dbName, String schema, String name, String modelTableName,
			boolean correctColumnCasing) throws SchemaManagementException {

		try {
			return readTable(dbName, schema, name, modelTableName, correctColumnCasing).toXML();
		} catch (SchemaGenerationException e) {
			throw new SchemaManagementException(e);
		}

	}

	/**
	 * Convenience overload that always passes undoRenaming as false.
	 */
	public Table readTable(String dbName, @Nullable String schema, String name, String modelTableName,
			boolean correctColumnCasing) throws SchemaManagementException {
		return readTable(dbName, schema, name, modelTableName, correctColumnCasing, false);
	}

	/**
	 * The order matters: the raw table is read first, then renamed to modelTableName, then its
	 * view references are replaced, so the replacement works on the already renamed table.
	 */
	@Override
	public Table readTable(String dbName, @Nullable String schema, String name, String modelTableName,
			boolean correctColumnCasing, boolean undoRenaming) throws SchemaManagementException {
		try {
			Set<String> classSet = null;

			DBInfo dbInfo = infoMap.getInfoForDB(dbName);

			// Mapped classes are collected only when column casing must be corrected; otherwise
			// the factory receives a null class set.
			if (correctColumnCasing) {
				classSet = mappedClassPopulator.getClassesMappedToTable(name, dbInfo);
			}

			Table table = tableFactory.fromDatabase(name, schema, classSet, undoRenaming, dbInfo);

			// A null or empty model name keeps the name read from the database; reading table X
			// with model name Y returns a Table named Y.
			if (!Strings.isNullOrEmpty(modelTableName)) {
				table = table.rename(modelTableName);
			}

			if (undoRenaming) {
				table = table.replaceViewReferences(infoMap);
			}

			return table;
		} catch (SchemaGenerationException e) {
			throw new SchemaManagementException(e);
		}
	}

	/**
	 * A new renaming helper is created for each call over the shared info map.
	 */
	@Override
	public String getDeploymentTableName(String dbName, String schema, String modelTableName)
			throws SchemaManagementException {
		return tableRenamingHelperFactory.create(infoMap).getDeploymentTableName(dbName, schema, modelTableName);
	}

	// pass through methods to the legacy SchemaChangeUtility
	@Override
	public List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> tableTypes) throws DatabaseException {
		return legacySchemaChangeUtility.generateSchemaChanges(tableTypes);
	}

	@Override
	public List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> tableTypes,
			boolean bypassInstanceCount) throws DatabaseException {
		return legacySchemaChangeUtility.generateSchemaChanges(tableTypes, bypassInstanceCount);
	}

	@Override
	public List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> schema)
			throws DatabaseException {
		return legacySchemaChangeUtility.applySchemaChanges(schema);
	}

	@Override
	public List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> schema, boolean failOnError)
			throws DatabaseException {
		return legacySchemaChangeUtility.applySchemaChanges(schema, failOnError);
	}

	/**
	 * Each add-column overload forwards every argument, including apply, to the legacy utility
	 * without adding any checks of its own.
	 */
	public List<DDLWrapper> generateAddColumnDDL(String aClassName, List<ColumnChange> columnsToChange,
			String changeSource, boolean apply) throws DatabaseException {
		return legacySchemaChangeUtility.generateAddColumnDDL(aClassName, columnsToChange, changeSource, apply);
	}

	public List<DDLWrapper> generateAddColumnDDL(String aClassName, List<String> aPropertiesToAdd,
			List<Integer> aOverrideSize, String changeSource, boolean apply) throws DatabaseException {
		return legacySchemaChangeUtility.generateAddColumnDDL(aClassName, aPropertiesToAdd, aOverrideSize, changeSource,
				apply);
	}

	public List<DDLWrapper> generateAddColumnDDL(String aClassName, List<ColumnChange> columnsToAdd,
			String changeSource, String aUsername, String aPassword, boolean apply) throws DatabaseException {
		return legacySchemaChangeUtility.generateAddColumnDDL(aClassName, columnsToAdd, changeSource, aUsername,
				aPassword, apply);
	}

	public List<DDLWrapper> generateAddColumnDDL(String aClassName, List<String> aPropertiesToAdd,
			List<Integer> aOverrideSize, String changeSource, String aUsername, String aPassword, boolean apply)
			throws DatabaseException {
		return legacySchemaChangeUtility.generateAddColumnDDL(aClassName, aPropertiesToAdd, aOverrideSize, changeSource,
				aUsername, aPassword, apply);
	}

	public String getDatatypeStringForProperty(String className, String propertyName) throws DatabaseException {
		return legacySchemaChangeUtility.getDatatypeStringForProperty(className, propertyName);
	}

	public String modifyTableForExternalMapping(String topLevelClass, String referencedPageClass, String propertyName)
			throws DatabaseException {
		return legacySchemaChangeUtility.modifyTableForExternalMapping(topLevelClass, referencedPageClass, propertyName);
	}

	/**
	 * Defaults to leaving out descendant columns.
	 */
	public List<DDLWrapper> cloneTableForClass(String baseClassName, String toClassName, String newTableName)
			throws DatabaseException {
		return cloneTableForClass(baseClassName, toClassName, newTableName, false);
	}

	/**
	 * The target database defaults to the one recorded in the base class's own class definition.
	 */
	public List<DDLWrapper> cloneTableForClass(String baseClassName, String toClassName, String newTableName,
			boolean includeDescendantColumns) throws DatabaseException {
		ClassDefinition cd = db.getClassDef(baseClassName);
		return cloneTableForClass(baseClassName, toClassName, newTableName, includeDescendantColumns,
				cd.getDatabase());
	}

	/**
	 * Defaults apply to true, so the generated DDL is executed and the setting and privilege
	 * checks run.
	 */
	public List<DDLWrapper> cloneTableForClass(String baseClassName, String toClassName, String newTableName,
			boolean includeDescendantColumns, String databaseName) throws DatabaseException {
		return cloneTableForClass(baseClassName, toClassName, newTableName, includeDescendantColumns, databaseName,
				true);
	}

	/**
	 * When applying, the setting and privilege checks come before argument checks and class
	 * lookups, so a caller without the privilege fails even when databaseName is null.
	 */
	public List<DDLWrapper> cloneTableForClass(String baseClassName, String toClassName, String newTableName,
			boolean includeDescendantColumns, String databaseName, boolean apply) throws DatabaseException {

		if (apply) {
			checkRequiredCloneDassAndPrivilegeAreValid();
		}

		if (databaseName == null) {
			throw new DatabaseException("databaseName is required");
		}

		PegaClassDefinition cd = (PegaClassDefinition) db.getClassDef(baseClassName);

		String effectiveTargetClass;
		// A target whose name starts with History- is replaced by the base class: base Data-X with
		// target History-Data-X clones for Data-X. A null target stays null.
		if (toClassName != null && toClassName.startsWith("History-")) {
			effectiveTargetClass = baseClassName;
		} else {
			effectiveTargetClass = toClassName;
		}

		// silently ignore database type 8
		if (cd.getDatabaseType() == 8) {
			// Returns an empty immutable list, so nothing is executed even when apply is true.
			return Collections.emptyList();
		}

		if (cd.getDatabaseType() == 9) {
			throw new UnsupportedOperationException("Schema Change Utility does not currently support Cassandra");
		}

		// clones a table
		// if the target class is no longer valid do an unmapped clone
		boolean isTargetClassValid = true;
		// A missing target class definition is logged but is not fatal; the clone then proceeds
		// with a null class instead of the target.
		if (db.getClassDef(effectiveTargetClass) == null) {
			isTargetClassValid = false;
			slf4jLog.error("Unable to get class definition for class: {}", effectiveTargetClass);
		}

		// The base table is read from the base class's own database and schema, with no casing
		// correction and no renaming undo. The DBInfo for the new table comes from databaseName,
		// so the clone can target a different database.
		try {
			// Clone the table.
			Table baseTable = readTable(cd.getDatabase(), cd.getTable().getSchemaNameForTable(),
					cd.getTable().getTableName(), null, false, false);

			DBInfo dbInfo = infoMap.getInfoForDB(databaseName);
			String classToClone = isTargetClassValid ? effectiveTargetClass : null;

			// Cloning yields a delta rather than a finished table; its DDL is rendered with the
			// default multi-tenant policy.
			TableDelta delta = baseTable.clone(newTableName, classToClone, includeDescendantColumns, dbInfo);
			List<IDDLExecutionWrapper> ddl = delta.getDDL(infoMap, multiTenantPolicyFactory.getDefaultMTPolicy());

			// Every generated statement is tagged with the clone-table source, whether it is then
			// executed or only returned.
			for (IDDLExecutionWrapper wrapper : ddl) {
				wrapper.setExecutionSource(ChangeLogConstants.changeSource.CLONE_TABLE.toString());
			}

			// With apply false the same DDL is only returned, which lets callers preview it; this
			// executeDBSchemaDDL overload also receives the target class and the new table name.
			if (apply) {
				db.executeDBSchemaDDL(ddl, databaseName, effectiveTargetClass, newTableName, null, null);
			}

			return upCastList(ddl);
		} catch (SchemaManagementException | SchemaGenerationException e) {
			// Schema exceptions from reading, cloning or rendering become DatabaseException; a
			// DatabaseException thrown by execution passes through unwrapped.
			throw new DatabaseException(e, "Failed to clone table");
		}
	}

	/**
	 * Builds a new list typed by the supertype; each element is the same object, and only the
	 * static type is widened.
	 */
	private <T extends U, U> List<U> upCastList(List<T> list) {
		return list.stream().map(x -> (U) x).collect(Collectors.toList());
	}

	/**
	 * Clone table require the required DASS and user should have the required
	 * privilege
	 */
	private void checkRequiredCloneDassAndPrivilegeAreValid() {
		// The dynamic setting is read on each call; Boolean.parseBoolean returns false for null or
		// any value other than a case-insensitive true, so an unset setting fails the check.
		boolean dassValue = Boolean
				.parseBoolean(systemSettings.getDynamic("Pega-RULES", "database/AutoDBSchemaChanges"));
		if (!dassValue) {
			throw new PRRuntimeException("Required DASS(database/AutoDBSchemaChanges=false) value is not valid.");
		}

		// The privilege is checked for the current thread against SchemaTableCreation on
		// @baseclass; both failures throw the unchecked PRRuntimeException rather than
		// DatabaseException.
		PRThread thread = threadSupplier.get();
		boolean privilegeValue = thread.getPublicAPI().getAuthorizationHandle().havePrivilege(thread,
				"SchemaTableCreation", "@baseclass", null);

		if (!privilegeValue) {
			throw new PRRuntimeException("Required Privilege(SchemaTableCreation=false) value is not valid.");
		}
	}

	/**
	 * Table drops, column deletes and single-index creation all go straight to the legacy utility,
	 * with no checks added here.
	 */
	public void dropTables(Collection<String> tablesToDrop, String aDbName) throws DatabaseException {
		legacySchemaChangeUtility.dropTables(tablesToDrop, aDbName);
	}

	public void deleteColumns(String aDBName, Map<String, Set<String>> columnsToDelete) throws DatabaseException {
		legacySchemaChangeUtility.deleteColumns(aDBName, columnsToDelete);
	}

	public String createSingleIndex(String aDBName, String aTableName, String aColumnName, String aIndexType,
			String aSchemaName) throws DatabaseException {
		return legacySchemaChangeUtility.createSingleIndex(aDBName, aTableName, aColumnName, aIndexType, aSchemaName);
	}
}
