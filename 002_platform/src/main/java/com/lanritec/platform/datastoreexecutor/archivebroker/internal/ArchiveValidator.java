package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.access.DatabaseConnection;
import com.lanritec.pegarules.data.external.access.TableInformation;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.SystemInformation;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.search.searchmanager.SearchConfig;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * The environment checks of the archival run, read from the node: its settings node/cloud and
 * search/usingSearchService, whether its data provider serves several tenants, the kind of its
 * database, and whether a class's table holds its instances' streams.
 */
public class ArchiveValidator {
  private static final LogHelper oLog = new LogHelper(ArchiveValidator.class);

  private final PRDataProviderForModules dataProvider;
  private final SystemInformation systemInformation;
  private final SearchConfig searchConfig;

  @Inject
  public ArchiveValidator(PRDataProviderForModules aDataProvider, SystemInformation aSystemInformation, SearchConfig aSearchConfig) {
    dataProvider = aDataProvider;
    systemInformation = aSystemInformation;
    searchConfig = aSearchConfig;
  }

  public boolean isOnCloud() {
    return systemInformation.isPegaCloud();
  }

  /** Whether the database the data provider connects to is PostgreSQL. */
  public boolean isDatabaseTypeSupported() {
    DatabaseConnection connection = null;
    try {
      connection = dataProvider.getConnectionManager().getConnection("PegaDATA", null, true);
      return "PostgreSQL".equalsIgnoreCase(connection.getConnection().getMetaData().getDatabaseProductName());
    } catch (DatabaseException | SQLException e) {
      oLog.error("Cannot read the kind of the database", e);
      return false;
    } finally {
      if (connection != null) {
        try {
          dataProvider.getConnectionManager().returnConnection(connection);
        } catch (DatabaseException e) {
          oLog.error("Cannot return the connection", e);
        }
      }
    }
  }

  public boolean isMT() {
    return dataProvider.isMultiTenantEnvironment();
  }

  public boolean isSearchAsServiceEnabled() {
    return searchConfig.isUsingSearchService();
  }

  /** Whether the class is stored outside the instance tables: its table holds no stream, or it has none. */
  public boolean isExternalClass(String aClassName) {
    TableInformation tableInfo = dataProvider.getTableInformation(aClassName);
    return tableInfo == null || tableInfo.isExternal();
  }
}
