// Stand-in for the engine's legacy schema change utility, written in 002 because it names 002 types
// (DDLExecutionWrapper, Table, SchemaChangeUtility, MappedClassPopulator).
package com.lanritec.pegarules.data.external.ddlcomp;

import com.lanritec.pegarules.data.external.access.EngineDatabase;
import com.lanritec.pegarules.priv.database.PegaTableTypes;
import com.lanritec.pegarules.priv.database.TableClassMappingInfo;
import com.lanritec.pegarules.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.pegarules.priv.sysmgmt.ColumnChange;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemamanagement.SchemaChangeUtility;
import com.lanritec.platform.schemamanagement.SchemaManagementException;
import com.lanritec.platform.schemamanagement.internal.table.MappedClassPopulator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The schema changes of class tables on PostgreSQL, run through the engine's database. A class's
 * table is its db/class-tables.properties entry; a property's column is its name in lower case,
 * varchar of the size given, else text.
 */
@Singleton
public class LegacySchemaChangeUtilityImpl implements LegacySchemaChangeUtility
{
  private final EngineDatabase mDatabase;
  private final MappedClassPopulator mClasses;
  /**
   * volatile so a utility registered on one thread is seen on others; it is null until
   * setNewSchemaChangeUtility is called, and read then fails with NullPointerException.
   */
  private volatile SchemaChangeUtility mNewUtility;

  @Inject
  public LegacySchemaChangeUtilityImpl(Database aDatabase, MappedClassPopulator aClasses)
  {
    // Construction fails with ClassCastException when the injected Database is another type.
    mDatabase = (EngineDatabase) aDatabase;
    mClasses = aClasses;
  }

  private static String quote(String aName)
  {
    // Lower-cases the name, doubles any embedded double quote and wraps the result in double
    // quotes, so FirstName becomes "firstname"; every identifier in the DDL below is therefore
    // lower case.
    return '"' + aName.toLowerCase().replace("\"", "\"\"") + '"';
  }

  private String tableOf(String aClassName) throws DatabaseException
  {
    // A class with no mapped table is turned into a DatabaseException, so no DDL is ever built for
    // it.
    String table = mClasses.getTableOfClass(aClassName);
    if (table == null)
    {
      throw new DatabaseException("Class " + aClassName + " has no table");
    }
    return table;
  }

  /** The table, or null when the database has none of the name. */
  private Table read(String aDBName, String aSchema, String aTable)
  {
    try
    {
      // Any SchemaManagementException reads as null, not only one for a missing table.
      return mNewUtility.readTable(aDBName, aSchema, aTable, null, false, false);
    }
    catch (SchemaManagementException e)
    {
      return null;
    }
  }

  private void run(List<? extends DDLWrapper> aStatements, String aDBName, String aUsername, String aPassword) throws DatabaseException
  {
    // An empty list skips the call, so a run with nothing to change does not touch the database.
    if (!aStatements.isEmpty())
    {
      mDatabase.executeDBSchemaDDL(aStatements, aDBName, aUsername, aPassword);
    }
  }

  @Override
  public void setNewSchemaChangeUtility(SchemaChangeUtility aUtility)
  {
    mNewUtility = aUtility;
  }

  @Override
  public List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> aTableTypes) throws DatabaseException
  {
    return generateSchemaChanges(aTableTypes, false);
  }

  /** Per table of the types, the key columns its classes lack (the stand-in counts no instances, so the bypass changes nothing). */
  @Override
  public List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> aTableTypes, boolean aBypassInstanceCount)
      throws DatabaseException
  {
    List<TableClassMappingInfo> changes = new ArrayList<>();
    // Tables whose type, derived from the name, is not in the set are skipped without being read,
    // and so are tables that cannot be read.
    for (String tableName : mClasses.getTables())
    {
      Table table = aTableTypes.contains(PegaTableTypes.of(tableName)) ? read(null, null, tableName) : null;
      if (table == null)
      {
        continue;
      }
      // Key properties of all classes mapped to the table are checked as column names; a key
      // shared by several classes is checked once because keySet holds it once.
      Set<String> classes = mClasses.getClassesMappedToTable(tableName, null);
      List<String> missing = new ArrayList<>();
      for (String column : mClasses.getKeyProperties(classes).keySet())
      {
        if (table.getColumn(column) == null)
        {
          missing.add(column);
        }
      }
      if (!missing.isEmpty())
      {
        // Tables that lack nothing produce no entry, so an empty result means every readable table
        // of the types has all its key columns.
        changes.add(new TableClassMappingInfo(table.getSchema(), tableName, new ArrayList<>(classes), missing));
      }
    }
    return changes;
  }

  @Override
  public List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> aSchema) throws DatabaseException
  {
    // By default a failure ends the run.
    return applySchemaChanges(aSchema, true);
  }

  /** Adds the missing columns (text); returns the tables changed. A failure ends the run, or, without failOnError, skips its table. */
  @Override
  public List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> aSchema, boolean aFailOnError)
      throws DatabaseException
  {
    List<TableClassMappingInfo> applied = new ArrayList<>();
    for (TableClassMappingInfo info : aSchema)
    {
      List<DDLWrapper> ddl = new ArrayList<>();
      for (String column : info.getMissingColumns())
      {
        // One ALTER per missing column, all typed text; IF NOT EXISTS lets a repeated apply pass.
        ddl.add(new DDLExecutionWrapper("ALTER TABLE " + quote(info.getSchemaNameForTable()) + "." + quote(info.getTableName())
            + " ADD COLUMN IF NOT EXISTS " + quote(column) + " text"));
      }
      try
      {
        // All statements of a table go in one call, so a failure fails the whole table; with
        // aFailOnError the exception ends the loop and the tables already applied are not
        // returned.
        run(ddl, null, null, null);
        // An entry with no missing columns still counts as applied, because run does nothing.
        applied.add(info);
      }
      catch (DatabaseException e)
      {
        if (aFailOnError)
        {
          throw e;
        }
      }
    }
    return applied;
  }

  private static List<String> names(List<ColumnChange> aColumns)
  {
    List<String> names = new ArrayList<>();
    // names and sizes keep the list order, so index i of each describes the same change for the
    // String overload.
    aColumns.forEach(column -> names.add(column.getPropertyName()));
    return names;
  }

  private static List<Integer> sizes(List<ColumnChange> aColumns)
  {
    List<Integer> sizes = new ArrayList<>();
    aColumns.forEach(column -> sizes.add(column.getSize()));
    return sizes;
  }

  @Override
  public List<DDLWrapper> generateAddColumnDDL(String aClassName, List<ColumnChange> aColumnsToChange, String aChangeSource,
      boolean aApply) throws DatabaseException
  {
    // Null credentials are passed on to the engine database as they stand.
    return generateAddColumnDDL(aClassName, names(aColumnsToChange), sizes(aColumnsToChange), aChangeSource, null, null, aApply);
  }

  @Override
  public List<DDLWrapper> generateAddColumnDDL(String aClassName, List<String> aPropertiesToAdd, List<Integer> aOverrideSize,
      String aChangeSource, boolean aApply) throws DatabaseException
  {
    return generateAddColumnDDL(aClassName, aPropertiesToAdd, aOverrideSize, aChangeSource, null, null, aApply);
  }

  @Override
  public List<DDLWrapper> generateAddColumnDDL(String aClassName, List<ColumnChange> aColumnsToAdd, String aChangeSource,
      String aUsername, String aPassword, boolean aApply) throws DatabaseException
  {
    return generateAddColumnDDL(aClassName, names(aColumnsToAdd), sizes(aColumnsToAdd), aChangeSource, aUsername, aPassword, aApply);
  }

  /** A column for each property the class's table lacks; run when aApply. */
  @Override
  public List<DDLWrapper> generateAddColumnDDL(String aClassName, List<String> aPropertiesToAdd, List<Integer> aOverrideSize,
      String aChangeSource, String aUsername, String aPassword, boolean aApply) throws DatabaseException
  {
    // Throws before any DDL is built when the class has no table or its table cannot be read.
    String tableName = tableOf(aClassName);
    Table table = read(null, null, tableName);
    if (table == null)
    {
      throw new DatabaseException("No table " + tableName);
    }
    List<DDLWrapper> ddl = new ArrayList<>();
    for (int i = 0; i < aPropertiesToAdd.size(); i++)
    {
      String property = aPropertiesToAdd.get(i);
      // A property whose column already exists is skipped, and so is its size entry, because i
      // still advances.
      if (table.getColumn(property) != null)
      {
        continue;
      }
      // A null or short size list and any size that is not positive all give text: sizes [20, 0]
      // for properties a, b, c yield varchar(20), text, text.
      Integer size = aOverrideSize == null || aOverrideSize.size() <= i ? null : aOverrideSize.get(i);
      // The schema comes from the table that was read, so the statement names the table exactly as
      // found.
      DDLExecutionWrapper wrapper = new DDLExecutionWrapper("ALTER TABLE " + quote(table.getSchema()) + "." + quote(tableName)
          + " ADD COLUMN " + quote(property) + (size != null && size > 0 ? " varchar(" + size + ")" : " text"));
      wrapper.setTableName(tableName);
      // The wrapper's column names are lower case, matching the quoted column in the statement.
      wrapper.setColumnName(property.toLowerCase());
      wrapper.setOperation("ADD");
      wrapper.setNewColumn(true);
      wrapper.setNewColumnName(property.toLowerCase());
      wrapper.setExecutionSource(aChangeSource);
      ddl.add(wrapper);
    }
    // Without aApply the statements are returned without being run, so the caller can inspect them
    // or run them later.
    if (aApply)
    {
      run(ddl, null, aUsername, aPassword);
    }
    // The same list is returned whether or not it ran; an empty list means every property already
    // had a column.
    return ddl;
  }

  /** The type of the property's column in the class's table, or null when it has none. */
  @Override
  public String getDatatypeStringForProperty(String aClassName, String aPropertyName) throws DatabaseException
  {
    // tableOf still throws for an unmapped class; only an unreadable table or an absent column
    // gives null.
    Table table = read(null, null, tableOf(aClassName));
    Table.Column column = table == null ? null : table.getColumn(aPropertyName);
    return column == null ? null : column.getType();
  }

  /** Gives the class's table a column for the property that holds the key of a page of the referenced class. */
  @Override
  public String modifyTableForExternalMapping(String aTopLevelClass, String aReferencedPageClass, String aPropertyName)
      throws DatabaseException
  {
    // Called only for its check: an unmapped referenced class throws before any DDL runs.
    tableOf(aReferencedPageClass);
    // Unlike generateAddColumnDDL there is no schema prefix, so the database's default schema
    // lookup decides which table is altered.
    String statement = "ALTER TABLE " + quote(tableOf(aTopLevelClass)) + " ADD COLUMN IF NOT EXISTS " + quote(aPropertyName) + " text";
    run(Collections.singletonList(new DDLExecutionWrapper(statement)), null, null, null);
    // Returns the statement text that was run.
    return statement;
  }

  @Override
  public void dropTables(Collection<String> aTablesToDrop, String aDbName) throws DatabaseException
  {
    List<DDLWrapper> ddl = new ArrayList<>();
    // Each name is quoted as one identifier, so a name such as s.t is not split into schema and
    // table.
    aTablesToDrop.forEach(table -> ddl.add(new DDLExecutionWrapper("DROP TABLE IF EXISTS " + quote(table))));
    run(ddl, aDbName, null, null);
  }

  @Override
  public void deleteColumns(String aDBName, Map<String, Set<String>> aColumnsToDelete) throws DatabaseException
  {
    List<DDLWrapper> ddl = new ArrayList<>();
    // One DROP per column of each table; an empty map or empty sets run nothing.
    aColumnsToDelete.forEach((table, columns) -> columns.forEach(
        column -> ddl.add(new DDLExecutionWrapper("ALTER TABLE " + quote(table) + " DROP COLUMN IF EXISTS " + quote(column)))));
    run(ddl, aDBName, null, null);
  }

  /** An index on the column (unique for the type UNIQUE); its name is returned. */
  @Override
  public String createSingleIndex(String aDBName, String aTableName, String aColumnName, String aIndexType, String aSchemaName)
      throws DatabaseException
  {
    // Built from the raw table and column names, so Orders and Total give orders_total_idx; the
    // same pair always gives the same name, and IF NOT EXISTS then makes a repeat call a no-op.
    String index = (aTableName + "_" + aColumnName + "_idx").toLowerCase();
    // Without a schema the table name stands alone.
    String table = (aSchemaName == null ? "" : quote(aSchemaName) + ".") + quote(aTableName);
    // Only UNIQUE, in any letter case, adds the keyword; any other type, null included, gives a
    // plain index.
    run(Collections.singletonList(new DDLExecutionWrapper("CREATE " + ("UNIQUE".equalsIgnoreCase(aIndexType) ? "UNIQUE " : "")
        + "INDEX IF NOT EXISTS " + quote(index) + " ON " + table + " (" + quote(aColumnName) + ")")), aDBName, null, null);
    return index;
  }
}
