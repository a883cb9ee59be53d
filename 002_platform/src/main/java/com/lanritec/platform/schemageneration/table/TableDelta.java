/*
 * Computes PostgreSQL DDL that brings the database to a target table. With no existing table it
 * gives one CREATE TABLE; otherwise it gives ALTER TABLE statements for each target column that is
 * missing, differs in type or must become NOT NULL. Each statement is wrapped with its table,
 * operation, column, database, schema and source and target platforms. Instances come only from
 * create and alter, and getDDL needs the DBInfoMap passed in to hold the delta's database.
 */
package com.lanritec.platform.schemageneration.table;

import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;
import com.lanritec.platform.schemamanagement.mt.MultiTenantPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * What makes a table in the database become another: a new table, or the columns to add, to
 * change in type and to make required. Its DDL is PostgreSQL's.
 */
public class TableDelta
{
  /**
   * Added to new tables under a multi-tenant policy, unless the target already has a column of
   * this name in any letter case.
   */
  private static final String TENANT_COLUMN = "pztenantid";

  private final Table mExisting;
  private final Table mTarget;
  private final DBInfo mDBInfo;

  private TableDelta(Table aExisting, Table aTarget, DBInfo aDBInfo)
  {
    mExisting = aExisting;
    mTarget = aTarget;
    mDBInfo = aDBInfo;
  }

  /** The making of a new table. */
  public static TableDelta create(Table aTarget, DBInfo aDBInfo)
  {
    return new TableDelta(null, aTarget, aDBInfo);
  }

  /** The changes that give the existing table the target's columns. */
  public static TableDelta alter(Table aExisting, Table aTarget, DBInfo aDBInfo)
  {
    return new TableDelta(aExisting, aTarget, aDBInfo);
  }

  private static String quote(String aName)
  {
    // Lower-cases, then doubles embedded quotes, so My"Col becomes "my""col". The lower-casing
    // keeps quoted names equal to the names PostgreSQL folds unquoted identifiers to.
    return '"' + aName.toLowerCase().replace("\"", "\"\"") + '"';
  }

  private String tableName(Table aTable)
  {
    // The table's own schema wins over the database default; with neither, the name stays
    // unqualified, e.g. "orders" rather than "app"."orders".
    String schema = aTable.getSchema() != null ? aTable.getSchema() : mDBInfo.getDefaultSchema();
    return (schema == null ? "" : quote(schema) + ".") + quote(aTable.getName());
  }

  private DDLExecutionWrapper wrapper(String aStatement, String aOperation, String aColumn, DBInfoMap aInfoMap)
  {
    DDLExecutionWrapper wrapper = new DDLExecutionWrapper(aStatement);
    wrapper.setTableName(mTarget.getName());
    wrapper.setOperation(aOperation);
    wrapper.setColumnName(aColumn);
    wrapper.setDatabaseName(mDBInfo.getName());
    wrapper.setTargetSchemaName(mTarget.getSchema() != null ? mTarget.getSchema() : mDBInfo.getDefaultSchema());
    // Looks up the delta's own database by name. A name the map lacks throws
    // IllegalArgumentException, and a null name yields the map's first database.
    wrapper.setSourceDBType(aInfoMap.getInfoForDB(mDBInfo.getName()).getPlatform());
    wrapper.setTargetDBType(mDBInfo.getPlatform());
    return wrapper;
  }

  public List<IDDLExecutionWrapper> getDDL(DBInfoMap aInfoMap, MultiTenantPolicy aPolicy) throws SchemaGenerationException
  {
    List<IDDLExecutionWrapper> ddl = new ArrayList<>();
    if (mExisting == null)
    {
      List<String> columns = new ArrayList<>();
      for (Table.Column column : mTarget.getColumns())
      {
        // Each column becomes its quoted name, its type as stored and NOT NULL when it is not
        // nullable, e.g. "pyid" varchar(32) NOT NULL.
        columns.add(quote(column.getName()) + " " + column.getType() + (column.isNullable() ? "" : " NOT NULL"));
      }
      if (aPolicy.isMultiTenant() && mTarget.getColumn(TENANT_COLUMN) == null)
      {
        columns.add(quote(TENANT_COLUMN) + " text");
      }
      // This can only happen without a multi-tenant policy, since under one the tenant column
      // keeps the list from being empty.
      if (columns.isEmpty())
      {
        throw new SchemaGenerationException("Table " + mTarget.getName() + " has no columns");
      }
      // The key clause follows all columns, the tenant column included; an empty key adds no
      // clause.
      if (!mTarget.getPrimaryKey().isEmpty())
      {
        List<String> keys = new ArrayList<>();
        mTarget.getPrimaryKey().forEach(key -> keys.add(quote(key)));
        columns.add("PRIMARY KEY (" + String.join(", ", keys) + ")");
      }
      ddl.add(wrapper("CREATE TABLE " + tableName(mTarget) + " (" + String.join(", ", columns) + ")", "CREATE", null, aInfoMap));
      return ddl;
    }
    // Only target columns are visited, so columns found only in the existing table, and the
    // existing primary key, stay as they are.
    for (Table.Column column : mTarget.getColumns())
    {
      Table.Column existing = mExisting.getColumn(column.getName());
      if (existing == null)
      {
        // A new column is added with its type only, without NOT NULL, even when the target column
        // is required.
        DDLExecutionWrapper add = wrapper("ALTER TABLE " + tableName(mExisting) + " ADD COLUMN " + quote(column.getName()) + " "
            + column.getType(), "ADD", column.getName(), aInfoMap);
        add.setNewColumn(true);
        add.setNewColumnName(column.getName());
        ddl.add(add);
        // Skips the type and nullability checks, which need an existing column to compare against.
        continue;
      }
      // Types compare as text ignoring case: varchar(40) against VARCHAR(40) is no change, while
      // varchar(40) against varchar(80) gives TYPE varchar(80).
      if (!existing.getType().equalsIgnoreCase(column.getType()))
      {
        DDLExecutionWrapper change = wrapper("ALTER TABLE " + tableName(mExisting) + " ALTER COLUMN " + quote(column.getName())
            + " TYPE " + column.getType(), "ALTER", column.getName(), aInfoMap);
        change.setTypeChange(true);
        ddl.add(change);
      }
      // Only tightening is emitted; a column that becomes nullable gets no statement. When a
      // column changes both type and nullability, TYPE comes before SET NOT NULL.
      if (existing.isNullable() && !column.isNullable())
      {
        DDLExecutionWrapper required = wrapper("ALTER TABLE " + tableName(mExisting) + " ALTER COLUMN " + quote(column.getName())
            + " SET NOT NULL", "ALTER", column.getName(), aInfoMap);
        required.setRequiredChange(true);
        ddl.add(required);
      }
    }
    return ddl;
  }
}
