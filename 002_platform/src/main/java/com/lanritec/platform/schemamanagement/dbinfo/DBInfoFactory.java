/*
 * Builds the node's single-database DBInfoMap from the node settings for the database URL, user
 * and password, always as PostgreSQL. It connects once to learn the connection's catalog and
 * current schema, which become the database's name and default schema. Each call reconnects and
 * builds a new map.
 */
package com.lanritec.platform.schemamanagement.dbinfo;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;

import javax.inject.Inject;

/**
 * The node's database, at the settings node/database.url, .user and .password: its name is its
 * catalog, its default schema the connection's schema.
 */
public class DBInfoFactory
{
  private final SystemSettings mSettings;

  @Inject
  public DBInfoFactory(SystemSettings aSettings)
  {
    mSettings = aSettings;
  }

  public DBInfoMap getDBInfoMap()
  {
    String url = mSettings.getDynamic("node", "database.url");
    String user = mSettings.getDynamic("node", "database.user");
    String password = mSettings.getDynamic("node", "database.password");
    // The probe only carries the connection settings; its null name and schema are replaced by
    // what the connection reports.
    DBInfo probe = new DBInfo(null, DBPlatform.POSTGRESQL, null, url, user, password);
    try (Connection connection = probe.getConnection())
    {
      return new DBInfoMap(Collections.singletonList(
          new DBInfo(connection.getCatalog(), DBPlatform.POSTGRESQL, connection.getSchema(), url, user, password)));
    }
    catch (SQLException e)
    {
      // A connection failure surfaces as an unchecked PRRuntimeException instead of a map.
      throw new PRRuntimeException(e);
    }
  }
}
