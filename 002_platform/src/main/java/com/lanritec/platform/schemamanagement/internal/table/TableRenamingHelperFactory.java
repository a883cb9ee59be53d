package com.lanritec.platform.schemamanagement.internal.table;

import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;

/**
 * Makes the table renaming helper of the node's databases.
 */
public class TableRenamingHelperFactory
{
  public TableRenamingHelper create(DBInfoMap aInfoMap)
  {
    return new TableRenamingHelper(aInfoMap);
  }
}
