/*
 * Builds a Table from JDBC metadata. It reads the columns of the lower-cased table name in the
 * given or default schema and renders each type with its size, then reads the primary key in
 * key-sequence order. When a class set is given, a column whose name matches one of those classes'
 * lower-cased key properties takes the property's own spelling.
 */
package com.lanritec.platform.schemageneration.table;

import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemamanagement.internal.table.MappedClassPopulator;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;

/**
 * Reads a table from the database's metadata. Given the classes stored in it, the columns of
 * their key properties take the properties' names (pyClassName for pyclassname).
 */
public class TableFactory
{
  private final MappedClassPopulator mMappedClassPopulator;

  @Inject
  public TableFactory(MappedClassPopulator aMappedClassPopulator)
  {
    mMappedClassPopulator = aMappedClassPopulator;
  }

  private static String type(ResultSet aColumn) throws SQLException
  {
    String type = aColumn.getString("TYPE_NAME");
    int size = aColumn.getInt("COLUMN_SIZE");
    switch (type)
    {
    case "varchar":
      // A size of 0 or Integer.MAX_VALUE gives plain varchar; a size of 40 gives varchar(40).
      return size > 0 && size < Integer.MAX_VALUE ? "varchar(" + size + ")" : "varchar";
    case "bpchar":
      return "char(" + size + ")";
    case "numeric":
      // A precision of 10 with 2 decimal digits gives numeric(10,2); a precision of 0, or of 1000
      // and above, gives plain numeric.
      return size > 0 && size < 1000 ? "numeric(" + size + "," + aColumn.getInt("DECIMAL_DIGITS") + ")" : "numeric";
    default:
      // Any other type keeps the driver's name unchanged, such as text or int4.
      return type;
    }
  }

  /** The table (the stand-in deploys tables under their own names, so undoing renames changes nothing). */
  public Table fromDatabase(String aName, String aSchema, java.util.Set<String> aClassSet, boolean aUndoRenaming, DBInfo aDBInfo)
      throws SchemaGenerationException
  {
    String schema = aSchema != null ? aSchema : aDBInfo.getDefaultSchema();
    // A null class set leaves every column name as the database reports it.
    Map<String, String> names = aClassSet == null ? Collections.emptyMap() : mMappedClassPopulator.getKeyProperties(aClassSet);
    try (Connection connection = aDBInfo.getConnection())
    {
      DatabaseMetaData metaData = connection.getMetaData();
      List<Table.Column> columns = new ArrayList<>();
      // The table name is lower-cased for the lookup, but the schema is passed as given.
      try (ResultSet rs = metaData.getColumns(null, schema, aName.toLowerCase(), null))
      {
        while (rs.next())
        {
          String column = rs.getString("COLUMN_NAME");
          // Any NULLABLE value other than columnNoNulls, columnNullableUnknown included, counts as
          // nullable.
          columns.add(new Table.Column(names.getOrDefault(column, column), type(rs),
              rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
        }
      }
      // No columns means no such table; ImportDDLGenerator treats this exception as a table to
      // create.
      if (columns.isEmpty())
      {
        throw new SchemaGenerationException("No table " + schema + "." + aName + " in database " + aDBInfo.getName());
      }
      // A TreeMap orders key columns by KEY_SEQ, whatever order the rows arrive in.
      Map<Integer, String> keys = new TreeMap<>();
      try (ResultSet rs = metaData.getPrimaryKeys(null, schema, aName.toLowerCase()))
      {
        while (rs.next())
        {
          String column = rs.getString("COLUMN_NAME");
          keys.put(rs.getInt("KEY_SEQ"), names.getOrDefault(column, column));
        }
      }
      // The result has a lower-case name and a resolved schema, so TableDelta qualifies its name
      // with that schema.
      return new Table(aName.toLowerCase(), schema, columns, new ArrayList<>(keys.values()));
    }
    catch (SQLException e)
    {
      throw new SchemaGenerationException("Cannot read table " + aName, e);
    }
  }
}
