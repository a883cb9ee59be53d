/*
 * Declares the schema-management operations: applying imported DDL, generating import DDL from
 * model tables, reading or exporting a deployed table, and generating, then applying, class-table
 * schema changes. The list generateSchemaChanges returns has the type applySchemaChanges takes, so
 * one's output can be passed to the other.
 */
package com.lanritec.platform.schemamanagement;

import com.lanritec.pegarules.priv.database.PegaTableTypes;
import com.lanritec.pegarules.priv.database.TableClassMappingInfo;
import com.lanritec.pegarules.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Schema changes: imported DDL, reading tables and the changes of class tables.
 */
public interface SchemaChangeUtility
{
  void applyImportDDL(List<DDLWrapper> ddlWrapperList) throws SchemaManagementException;

  /**
   * The three maps have the shapes ImportDDLGenerator works on: model name to deployed name,
   * deployed name to target database and schema, and model name to model table.
   */
  List<DDLWrapper> generateDDL(Map<String, String> remappedTables, Map<String, TargetDatabaseTable> projectedTableToSchemaMapping,
      Map<String, Table> tableMap);

  String exportTableToXML(String dbName, String schema, String name, String modelTableName, boolean correctColumnCasing)
      throws SchemaManagementException;

  Table readTable(String dbName, String schema, String name, String modelTableName, boolean correctColumnCasing, boolean undoRenaming)
      throws SchemaManagementException;

  String getDeploymentTableName(String dbName, String schema, String modelTableName) throws SchemaManagementException;

  List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> tableTypes) throws DatabaseException;

  /**
   * Same as the one-argument form, with bypassInstanceCount given explicitly.
   */
  List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> tableTypes, boolean bypassInstanceCount)
      throws DatabaseException;

  List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> schema) throws DatabaseException;

  /**
   * Same as the one-argument form, with failOnError given explicitly.
   */
  List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> schema, boolean failOnError) throws DatabaseException;
}
