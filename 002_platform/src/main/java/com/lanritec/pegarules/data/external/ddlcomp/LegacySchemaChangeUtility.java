/*
 * Declares the schema operations on class tables: finding and adding missing key columns for a set
 * of table types, building and optionally running add-column DDL for a class's properties, and
 * reading a property's column type. It also covers dropping tables and columns and creating an
 * index. In the shown implementation, overloads without a flag or credentials delegate to the
 * fullest form, and every table read goes through the SchemaChangeUtility given to
 * setNewSchemaChangeUtility, which must be set first.
 */
package com.lanritec.pegarules.data.external.ddlcomp;

import com.lanritec.pegarules.priv.database.PegaTableTypes;
import com.lanritec.pegarules.priv.database.TableClassMappingInfo;
import com.lanritec.pegarules.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.pegarules.priv.sysmgmt.ColumnChange;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.schemamanagement.SchemaChangeUtility;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The schema changes of class tables: columns for properties, indexes, dropped tables and
 * columns. It reads tables through the newer schema change utility that registers itself.
 */
public interface LegacySchemaChangeUtility
{
  /**
   * Must be called before any method that reads a table.
   */
  void setNewSchemaChangeUtility(SchemaChangeUtility aUtility);

  /**
   * Returns one entry per readable table of the types that lacks key columns of its mapped
   * classes.
   */
  List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> aTableTypes) throws DatabaseException;

  List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> aTableTypes, boolean aBypassInstanceCount)
      throws DatabaseException;

  /**
   * Takes the output of generateSchemaChanges and returns the entries whose columns were added.
   */
  List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> aSchema) throws DatabaseException;

  List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> aSchema, boolean aFailOnError) throws DatabaseException;

  /**
   * The ColumnChange forms take the name and size of each change; the String forms pair each
   * property with the size at the same index.
   */
  List<DDLWrapper> generateAddColumnDDL(String aClassName, List<ColumnChange> aColumnsToChange, String aChangeSource, boolean aApply)
      throws DatabaseException;

  List<DDLWrapper> generateAddColumnDDL(String aClassName, List<String> aPropertiesToAdd, List<Integer> aOverrideSize,
      String aChangeSource, boolean aApply) throws DatabaseException;

  List<DDLWrapper> generateAddColumnDDL(String aClassName, List<ColumnChange> aColumnsToAdd, String aChangeSource, String aUsername,
      String aPassword, boolean aApply) throws DatabaseException;

  List<DDLWrapper> generateAddColumnDDL(String aClassName, List<String> aPropertiesToAdd, List<Integer> aOverrideSize,
      String aChangeSource, String aUsername, String aPassword, boolean aApply) throws DatabaseException;

  /**
   * Returns null when the table or the column is absent.
   */
  String getDatatypeStringForProperty(String aClassName, String aPropertyName) throws DatabaseException;

  String modifyTableForExternalMapping(String aTopLevelClass, String aReferencedPageClass, String aPropertyName)
      throws DatabaseException;

  /**
   * Each name is used as a single identifier.
   */
  void dropTables(Collection<String> aTablesToDrop, String aDbName) throws DatabaseException;

  void deleteColumns(String aDBName, Map<String, Set<String>> aColumnsToDelete) throws DatabaseException;

  String createSingleIndex(String aDBName, String aTableName, String aColumnName, String aIndexType, String aSchemaName)
      throws DatabaseException;
}
