package com.lanritec.platform.schemageneration.dbinfo;

/**
 * The database platforms, each with the legacy int that DDL statements store for it.
 */
public enum DBPlatform
{
  UNKNOWN(-1, "Unknown", false),
  ORACLE(1, "Oracle", false),
  MSSQL(2, "Microsoft SQL Server", false),
  UDB(3, "IBM Db2 for Linux, UNIX and Windows", false),
  ZOS(4, "IBM Db2 for z/OS", true),
  POSTGRESQL(5, "PostgreSQL", false);

  private final int mLegacyInt;
  private final String mDescription;
  private final boolean mZos;

  DBPlatform(int aLegacyInt, String aDescription, boolean aZos)
  {
    mLegacyInt = aLegacyInt;
    mDescription = aDescription;
    mZos = aZos;
  }

  public int getLegacyInt()
  {
    return mLegacyInt;
  }

  public String getDBTypeDescription()
  {
    return mDescription;
  }

  public boolean isZos()
  {
    return mZos;
  }

  /** The platform of a legacy int; an int no platform has is UNKNOWN. */
  public static DBPlatform fromLegacyInt(int aLegacyInt)
  {
    for (DBPlatform platform : values())
    {
      if (platform.mLegacyInt == aLegacyInt)
      {
        return platform;
      }
    }
    return UNKNOWN;
  }
}
