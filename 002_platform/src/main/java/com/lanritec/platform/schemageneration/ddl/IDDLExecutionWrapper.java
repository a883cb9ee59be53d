/*
 * Extends DDLWrapper with what schema generation records on a statement: its operation, column or
 * index, target schema, source and target database platforms, and flags for type changes, new
 * columns and required changes. TableDelta fills these through the concrete DDLExecutionWrapper,
 * setting table, operation, column, database, schema and both platforms on every statement it
 * makes.
 */
package com.lanritec.platform.schemageneration.ddl;

import com.lanritec.pegarules.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;

import java.util.List;

/**
 * A DDL statement with what schema generation knows about it.
 */
public interface IDDLExecutionWrapper extends DDLWrapper
{
  boolean isTypeChange();

  void setTypeChange(boolean aTypeChange);

  void setAffectedClasses(List<String> aClassList);

  void setNewColumn(boolean aNewColumn);

  void setNewColumnName(String aColName);

  String getOperation();

  String getIndexName();

  List<String> getColumnsForIndex();

  String getExecutionSource();

  void setExecutionSource(String aExecutionSource);

  void setTargetSchemaName(String aSchemaName);

  void setChangeInAccessibleSchema(boolean aAccessibleSchema);

  boolean isRequiredChange();

  String getDatabaseName();

  boolean containsNonImportableObjects();

  int getSourceDBType();

  void setSourceDBType(int aSourceDBType);

  /**
   * TableDelta calls this overload, taking the platform from the DBInfoMap entry of the
   * statement's database.
   */
  void setSourceDBType(DBPlatform aSourceDBType);

  int getTargetDBType();

  void setTargetDBType(int aTargetDBType);

  void setTargetDBType(DBPlatform aTargetDBType);

  boolean wasExportedFromSameDBVendor();

  boolean isGrantFromOtherDB();

  void setOrigin(String aOrigin);

  void setExceedsPageSize(boolean aExceedsPageSize);
}
