package com.lanritec.platform.schemamanagement.internal.table;

import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemamanagement.SchemaManagementException;

/**
 * Names of deployed tables. The node deploys a model table under its own name, which PostgreSQL
 * keeps in lower case.
 */
public class TableRenamingHelper
{
  private final DBInfoMap mInfoMap;

  TableRenamingHelper(DBInfoMap aInfoMap)
  {
    mInfoMap = aInfoMap;
  }

  public String getDeploymentTableName(String aDBName, String aSchema, String aModelTableName) throws SchemaManagementException
  {
    try
    {
      mInfoMap.getInfoForDB(aDBName);
    }
    catch (IllegalArgumentException e)
    {
      throw new SchemaManagementException(e);
    }
    return aModelTableName.toLowerCase();
  }
}
