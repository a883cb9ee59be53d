package com.lanritec.platform.schemageneration.table;

/**
 * Where a table is deployed: its database (null: the default one) and schema (null: the
 * database's default schema).
 */
public class TargetDatabaseTable
{
  private final String mDatabaseName;
  private final String mSchemaName;

  public TargetDatabaseTable(String aDatabaseName, String aSchemaName)
  {
    mDatabaseName = aDatabaseName;
    mSchemaName = aSchemaName;
  }

  public String getDatabaseName()
  {
    return mDatabaseName;
  }

  public String getSchemaName()
  {
    return mSchemaName;
  }
}
