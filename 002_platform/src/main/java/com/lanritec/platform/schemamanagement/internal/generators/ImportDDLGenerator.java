/*
 * Turns an import's model tables into DDL, one table at a time in the table map's iteration order.
 * For each table it resolves the deployed name through the remapping, and the database and schema
 * through the projection. It then reads that table with TableFactory and asks TableDelta for
 * create or alter statements, gathering all statements into one list.
 */
package com.lanritec.platform.schemamanagement.internal.generators;

import com.lanritec.pegarules.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TableDelta;
import com.lanritec.platform.schemageneration.table.TableFactory;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;
import com.lanritec.platform.schemamanagement.mt.MultiTenantPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The DDL that deploys imported tables: each model table (by its model name) goes to its remapped
 * name, in the database and schema its projection names; a missing table is made, an existing
 * one gets the model's columns it lacks, their types and requiredness.
 */
public class ImportDDLGenerator
{
  private final DBInfoMap mInfoMap;
  private final Map<String, String> mRemappedTables;
  private final Map<String, Table> mTableMap;
  private final Map<String, TargetDatabaseTable> mProjection;
  private final TableFactory mTableFactory;
  private final MultiTenantPolicy mPolicy;

  ImportDDLGenerator(DBInfoMap aInfoMap, Map<String, String> aRemappedTables, Map<String, Table> aTableMap,
      Map<String, TargetDatabaseTable> aProjection, TableFactory aTableFactory, MultiTenantPolicy aPolicy)
  {
    mInfoMap = aInfoMap;
    mRemappedTables = aRemappedTables;
    mTableMap = aTableMap;
    mProjection = aProjection;
    mTableFactory = aTableFactory;
    mPolicy = aPolicy;
  }

  public List<DDLWrapper> generateDDL()
  {
    List<DDLWrapper> ddl = new ArrayList<>();
    try
    {
      for (Map.Entry<String, Table> model : mTableMap.entrySet())
      {
        // A model name absent from the remapping, or a null remapping, deploys under its own name;
        // model foo remapped to bar is looked up and made as bar.
        String name = mRemappedTables != null && mRemappedTables.containsKey(model.getKey()) ? mRemappedTables.get(model.getKey())
            : model.getKey();
        // The projection is keyed by the deployed name, not the model name; no entry means the
        // default database and its default schema.
        TargetDatabaseTable target = mProjection == null ? null : mProjection.get(name);
        // A database name the map lacks throws IllegalArgumentException, which the catch below
        // does not wrap.
        DBInfo dbInfo = mInfoMap.getInfoForDB(target == null ? null : target.getDatabaseName());
        String schema = target == null || target.getSchemaName() == null ? dbInfo.getDefaultSchema() : target.getSchemaName();
        // The wanted table carries the model's columns and key under the deployed name and
        // resolved schema, so the DDL targets the deployed location.
        Table wanted = new Table(name, schema, model.getValue().getColumns(), model.getValue().getPrimaryKey());
        Table existing;
        try
        {
          existing = mTableFactory.fromDatabase(name, schema, null, false, dbInfo);
        }
        catch (SchemaGenerationException e)
        {
          // Any failure reading the table, TableFactory's no-columns case included, counts as the
          // table being absent, so a CREATE is made.
          existing = null;
        }
        TableDelta delta = existing == null ? TableDelta.create(wanted, dbInfo) : TableDelta.alter(existing, wanted, dbInfo);
        ddl.addAll(delta.getDDL(mInfoMap, mPolicy));
      }
    }
    catch (SchemaGenerationException e)
    {
      // A failure building DDL aborts the whole import unchecked, and the statements gathered for
      // earlier tables are not returned.
      throw new PRRuntimeException(e);
    }
    return ddl;
  }
}
