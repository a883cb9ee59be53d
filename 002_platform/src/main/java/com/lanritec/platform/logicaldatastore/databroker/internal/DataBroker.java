/*
 * Gives the archival run one entry point to its metadata and connections. Each metadata call
 * fetches ArchivalMetaDataDAO and hands it the node's data provider with the caller's arguments,
 * returning whatever the DAO returns. validateConnectionBroker checks that the connection broker
 * can reach the database before it is used. The statistics methods turn start and end markers of
 * the crawl and archive runs into single log lines that carry the elapsed milliseconds.
 */
package com.lanritec.platform.logicaldatastore.databroker.internal;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.database.datastore.model.DataArchivalBatch;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.database.RuleSaveNotSupportedException;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.datastore.ConfigurationException;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.logicaldatastore.connection.ConnectionBroker;
import com.lanritec.platform.logicaldatastore.databroker.internal.dao.ArchivalMetaDataDAO;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * The archival run's access to the archival metadata (through ArchivalMetaDataDAO, with the
 * node's data provider), to the connection broker, and its run statistics (logged).
 */
public class DataBroker {
  /**
   * Shared by every instance, so all DataBroker log lines appear under one logger name.
   */
  private static final LogHelper oLog = new LogHelper("logicaldatastore.DataBroker");
  /**
   * The ConnectionBroker shown uses this name only in its failure message, so it labels the
   * connection rather than selecting a database.
   */
  private static final String DATABASE_NAME = "PegaDATA";

  /**
   * Passed to every DAO call except getCasesToBeArchived's extra arguments, so all metadata reads
   * and writes go through the same provider.
   */
  private final PRDataProviderForModules dataProvider;
  private final ConnectionBroker connectionBroker;

  @Inject
  public DataBroker(PRDataProviderForModules aDataProvider, ConnectionBroker aConnectionBroker) {
    dataProvider = aDataProvider;
    connectionBroker = aConnectionBroker;
  }

  /**
   * Looks the DAO up on every call instead of holding it in a field, so each delegate uses
   * whatever ArchivalMetaDataDAO.get() returns at that moment.
   */
  private ArchivalMetaDataDAO dao() {
    return ArchivalMetaDataDAO.get();
  }

  /** ConfigurationException when the connection broker cannot connect to the data database. */
  public void validateConnectionBroker() {
    // The connection is opened only to prove it can be made; try-with-resources closes it right
    // away, so the check leaves no connection open.
    try (Connection connection = connectionBroker.getConnection(DATABASE_NAME, DataSourcePurpose.STANDARD)) {
      oLog.debug("The connection broker connects to %s", DATABASE_NAME);
    } catch (IllegalStateException e) {
      // ConnectionBroker wraps a SQLException in IllegalStateException; it is turned into a
      // ConfigurationException here with the original kept as the cause.
      throw new ConfigurationException("The DataStoreConfiguration was not found for the DB Name " + DATABASE_NAME, e);
    }
  }

  public boolean deleteArchivalFailedCases(int aLimitSize) throws RuleSaveNotSupportedException {
    // Every method from here on passes its arguments straight to the DAO and adds the data
    // provider, in the position the DAO's method expects.
    return dao().deleteArchivalFailedCases(dataProvider, aLimitSize);
  }

  public List<StringMap> getCasesToBeArchived(int aFetchSize, String aCaseType) {
    return dao().getCasesToBeArchived(dataProvider, aFetchSize, aCaseType);
  }

  public List<StringMap> insertBatchOfCasesToBeArchived(String aCaseType, String[] aKeys, String aSearchIndexName)
      throws RuleSaveNotSupportedException {
    return dao().insertBatchOfCasesToBeArchived(dataProvider, aCaseType, aKeys, aSearchIndexName);
  }

  /**
   * The data provider goes fourth here, after the batch size, because that is the DAO's parameter
   * order.
   */
  public boolean insertToMetaData(List<StringMap> aInstances, Map<String, String> aClassesToSearchIndex, int aBatchInsertSize,
      Set<String> aObjClassDependencies) {
    return dao().insertToMetaData(aInstances, aClassesToSearchIndex, aBatchInsertSize, dataProvider, aObjClassDependencies);
  }

  public boolean insertMetadataWithHistoryClass(List<StringMap> aInstances, Set<String> aClassesInHierarchy, int aBatchInsertSize,
      Set<String> aObjClassDependencies) {
    return dao().insertMetadataWithHistoryClass(aInstances, aClassesInHierarchy, aBatchInsertSize, dataProvider, aObjClassDependencies);
  }

  public boolean updateStatusForSharedAttachments(List<String> aLinkAttachInstances) throws DatabaseException {
    return dao().updateStatusForSharedAttachments(aLinkAttachInstances, dataProvider);
  }

  public boolean updateStatusForExternalAttachments(List<String> aLinkAttachInstances) throws DatabaseException {
    return dao().updateStatusForExternalAttachments(aLinkAttachInstances, dataProvider);
  }

  public String getHistoryClassName(String aClassName) {
    return dao().getHistoryClassName(aClassName, dataProvider);
  }

  public List<StringMap> getClassDependencies(String aClassName) {
    return dao().getClassDependencies(aClassName, dataProvider);
  }

  public boolean insertToClassDependency(List<String> aDependencies, String aClassName, int aBatchInsertSize) {
    return dao().insertToClassDependency(aDependencies, aClassName, aBatchInsertSize, dataProvider);
  }

  public boolean updateStatusToArchiveFailed(String[] aKeys) throws DatabaseException {
    return dao().updateStatusToArchiveFailed(aKeys, dataProvider);
  }

  public boolean updateStatus(DataArchivalBatch aBatch, String aRootLocation, String aFileLocation, String aStatus, String aBatchName,
      String aComment, int aBatchUpdateSize) throws DatabaseException {
    return dao().updateStatus(aBatch, aRootLocation, aFileLocation, aStatus, aBatchName, aComment, aBatchUpdateSize, dataProvider);
  }

  /**
   * Start markers put the timestamp in front of the message, and only they can force logging; the
   * end markers below always log at normal level.
   */
  public void startCrawlStatistics(Timestamp aTime, String aMessage, long aStartTime, long aNow, boolean aForcedLogging) {
    logStatistics("crawl", aTime + " " + aMessage, aStartTime, aNow, aForcedLogging);
  }

  public void endCrawlStatistics(String aMessage, long aStartTime, long aNow) {
    logStatistics("crawl", aMessage, aStartTime, aNow, false);
  }

  public void startArchiveStatistics(Timestamp aTime, String aMessage, long aStartTime, long aNow, boolean aForcedLogging) {
    logStatistics("archive", aTime + " " + aMessage, aStartTime, aNow, aForcedLogging);
  }

  public void endArchiveStatistics(String aMessage, long aStartTime, long aNow) {
    logStatistics("archive", aMessage, aStartTime, aNow, false);
  }

  /**
   * For example, aRun "crawl", aStartTime 1000 and aNow 1350 give "Archival crawl statistics:
   * <message> (350 ms since the start)".
   */
  private void logStatistics(String aRun, String aMessage, long aStartTime, long aNow, boolean aForcedLogging) {
    String line = String.format("Archival %s statistics: %s (%d ms since the start)", aRun, aMessage, aNow - aStartTime);
    // Forced lines go through infoForced, which the start markers use when they must appear
    // regardless of the usual info-level check.
    if (aForcedLogging) {
      oLog.infoForced(line);
    } else {
      oLog.info(line);
    }
  }
}
