/*
 * Holds one database's name, platform and default schema together with its JDBC URL and
 * credentials. Each getConnection call opens a new connection through DriverManager, and nothing
 * here pools or caches it. The caller owns that connection and must close it, as DBInfoFactory and
 * TableFactory do with try-with-resources.
 */
package com.lanritec.platform.schemageneration.dbinfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A database of the node: its name, platform, default schema and how to connect to it.
 */
public class DBInfo
{
  private final String mName;
  private final DBPlatform mPlatform;
  private final String mDefaultSchema;
  private final String mUrl;
  private final String mUser;
  private final String mPassword;

  public DBInfo(String aName, DBPlatform aPlatform, String aDefaultSchema, String aUrl, String aUser, String aPassword)
  {
    mName = aName;
    mPlatform = aPlatform;
    mDefaultSchema = aDefaultSchema;
    mUrl = aUrl;
    mUser = aUser;
    mPassword = aPassword;
  }

  public String getName()
  {
    return mName;
  }

  public DBPlatform getPlatform()
  {
    return mPlatform;
  }

  public String getDefaultSchema()
  {
    return mDefaultSchema;
  }

  public Connection getConnection() throws SQLException
  {
    return DriverManager.getConnection(mUrl, mUser, mPassword);
  }
}
