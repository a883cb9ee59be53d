package com.lanritec.platform.schemageneration.dbinfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The node's databases by name; the first is the default one.
 */
public class DBInfoMap
{
  private final Map<String, DBInfo> mInfos = new LinkedHashMap<>();

  public DBInfoMap(Iterable<DBInfo> aInfos)
  {
    for (DBInfo info : aInfos)
    {
      mInfos.put(info.getName(), info);
    }
  }

  /** The database of the name; null names the default database. */
  public DBInfo getInfoForDB(String aDBName)
  {
    DBInfo info = aDBName == null ? mInfos.values().iterator().next() : mInfos.get(aDBName);
    if (info == null)
    {
      throw new IllegalArgumentException("No database " + aDBName);
    }
    return info;
  }
}
