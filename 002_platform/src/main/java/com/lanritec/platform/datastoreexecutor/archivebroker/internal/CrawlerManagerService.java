/*
 * Finds cases of each archivable case type, records their keys in the archival metadata table in
 * batches, and queues one crawler batch activity for each stored batch, limited by the inherited
 * requestor semaphore. runService checks the system, then runStartServiceTasks (which derives the
 * fetch size and starts crawl statistics), the crawl loop and the stop tasks. A successful insert
 * hands its permit to a DataCrawlerTask, while a failed insert or failed submission releases it at
 * once. In a finally block a poison-pill batch goes onto the copier queue, so CopyManagerService's
 * loop receives its stop marker even when crawling throws.
 */
package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.google.inject.Inject;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.datastore.model.DataArchivalBatch;
import com.lanritec.pegarules.pub.database.RuleSaveNotSupportedException;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.datastoreexecutor.crawler.DataCrawler;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CrawlerBatch;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

public class CrawlerManagerService extends ArchiverService {
  private static final String VERSION = ModuleVersion.register("$Id:CrawlerManagerService.java$");

  private DataCrawler crawler;
  /**
   * Rows requested per getCasesToBeArchived call, derived in initialize.
   */
  private int fetchSize;
  private int insertBatchSize;

  /**
   * Constructor to set the value for Data broker service
   *
   * @param dataProvider Data provider for module
   * @param sessionProvider Session provider for module
   * @param dataArchiverSettings archiver settings
   * @param archiveValidator
   * @param dataBroker
   */
  @Inject
  public CrawlerManagerService(
      PRDataProviderForModules dataProvider,
      PRSessionProviderForModules sessionProvider,
      ArchiverSettings dataArchiverSettings,
      DataCrawler crawler,
      ArchiveValidator archiveValidator,
      SearchHelper searchHelper,
      DataBroker databroker) {
    super(
        dataProvider,
        sessionProvider,
        dataArchiverSettings,
        searchHelper,
        databroker,
        archiveValidator);
    // Assigned only after the super constructor has run initialize, which therefore cannot see it.
    this.crawler = crawler;
  }

  /** Run the crawler tasks */
  @Override
  public void runService() {
    if (isSystemInvalid()) return;

    runStartServiceTasks();
    startCrawlerTasks();
    runStopServiceTasks();
  }

  /**
   * queues crawler tasks for each case type to be archived, then adds the poison pill to the
   * copier queue
   */
  private void startCrawlerTasks() {
    try {
      oLog.infoForced("Crawler manager service has started");

      try {
        // A failed cleanup is logged and crawling continues.
        dataBroker.deleteArchivalFailedCases(insertBatchSize);
      } catch (RuleSaveNotSupportedException ex) {
        oLog.error("Error while deleting the failed instances from Metadata table", ex);
      }

      // 1. fetch class -> get from policy
      String[] caseTypes = getDataRetentionPolicyDAO().getCaseTypesToBeArchived(dataProvider);
      // An empty list is only logged; the loop is skipped and the method still waits and enqueues
      // the poison pill.
      if (caseTypes.length == 0) {
        oLog.debug("Data rentention policy is not found.Crawler manager service is stopping");
      }

      // 2. loop thru class
      for (String caseType : caseTypes) {
        if (archiveValidator.isExternalClass(caseType)) {
          oLog.debug(String.format("Class %s is an external class. It will not be processed", caseType));
        } else {
          // currentCommitInserted starts at -1 so the loop runs at least once. It actually holds
          // the number of rows fetched. Example: with a limit of 1000 and 500 rows per fetch, two
          // calls bring the total to 1000 and the loop stops; a fetch returning nothing also stops
          // it.
          int totalCasesScanned = 0, currentCommitInserted = -1;
          while (totalCasesScanned < maxRecordsToProcess && currentCommitInserted != 0) {
            currentCommitInserted = processParentInstancesPerCommit(caseType, totalCasesScanned);
            totalCasesScanned = totalCasesScanned + currentCommitInserted;
          }
        }
      }

      // Waits until every crawler batch has returned its permit before the pill is queued.
      waitForAllBatchesToFinish();
    } finally {
      enquPoisonPill();
      oLog.infoForced("Crawler manager service has stopped");
    }
  }

  private void enquPoisonPill() {
    oLog.debug("Adding poison to copier queue");
    DataArchivalBatch poisonArchivalBatch = new DataArchivalBatch(true);
    getArchiveQueueProcessor().addToCopierQueue(poisonArchivalBatch);
  }

  private int processParentInstancesPerCommit(String caseType, int totalCasesScanned) {
    int totalCasesScannedPerFetch = 0;
    // One parameter page is shared by every batch of this fetch; each submission overwrites its
    // DataBrokerService entry before queuing.
    ParameterPage params = sessionProvider.ctorParameterPage();

    List<StringMap> casesToBeArchived =
        dataBroker.getCasesToBeArchived(fetchSize, caseType);

    // totalCasesScannedPerFetch is still 0 here, so the last test reduces to totalCasesScanned <
    // maxRecordsToProcess.
    if (casesToBeArchived != null
        && !casesToBeArchived.isEmpty()
        && (totalCasesScanned + totalCasesScannedPerFetch) < maxRecordsToProcess) {
      // Counts every fetched row, including any beyond the remaining allowance given to the
      // iterator.
      totalCasesScannedPerFetch += casesToBeArchived.size();

      ResultIterator iterator =
          new ResultIterator(
              casesToBeArchived, maxBatchSize, maxRecordsToProcess - totalCasesScanned, "pzInsKey");

      while (iterator.hasNextBatch()) {
        // The permit is taken before the insert; submitCrawlerTask either gives it to the task or
        // releases it.
        waitForRequestor();
        CrawlerBatch batch = iterator.getNextCrawlerBatch();
        boolean isInsertSuccesful =
            insertRecordsInMetaData(caseType, batch.getKeys());

        submitCrawlerTask(params, isInsertSuccesful, caseType, batch);
      }
    }

    return totalCasesScannedPerFetch;
  }

  private void submitCrawlerTask(
      ParameterPage params, boolean submitBatch, String caseType, CrawlerBatch batch) {
    if (submitBatch) {

      oLog.debug(
          String.format(
              "Crawler Manager service is starting crawler task service - %S",
              "pzDataBrokerService"));
      params.put(
          "DataBrokerService",
          new DataCrawlerTask(crawler, "CASE", caseType, batch, requestorAvailable));
      try {
        sessionProvider
            .getRequestorUtils()
            .queueBatchActivity(
                "Data-ArchivalMetadata", "pzDataBrokerService", params);
      } catch (Throwable t) {
        oLog.error(
            String.format(
                "Unable to submit data crawler task for class %S. Releasing requestor", caseType),
            t);
        releaseRequestor();
      }
    } else {
      // Insert failed: the batch is not submitted and its permit is returned.
      releaseRequestor();
    }
  }

  /**
   * Returns true when the first result row reports a positive pxResultCount, so a partial insert
   * such as 3 of 50 keys still counts as success. A RuleSaveNotSupportedException is logged and
   * gives false.
   */
  private boolean insertRecordsInMetaData(String caseType, String[] batchOfpzInkeys) {
    List<StringMap> results = null;
    try {
      results =
          dataBroker.insertBatchOfCasesToBeArchived(
              caseType, batchOfpzInkeys, searchHelper.getSearchIndexName(caseType));
    } catch (RuleSaveNotSupportedException ex) {
      oLog.error("Error while inserting the parent instances into Metadata table", ex);
      return false;
    }

    oLog.debug("Number of keys present in current batch : " + batchOfpzInkeys.length);
    oLog.debug("Keys present in current batch : " + Arrays.toString(batchOfpzInkeys));

    if (hasResults(results) && resultCountIsMoreThanZero(results)) {
      oLog.debug("All records in batch were inserted successfully");
      return true;
    }

    oLog.debug("Few or more inserts failed");
    return false;
  }

  private boolean hasResults(List<StringMap> results) {
    return results != null && !results.isEmpty();
  }

  private boolean resultCountIsMoreThanZero(List<StringMap> results) {
    // Only the first row is read; the count must parse as an int.
    int insertCount = Integer.parseInt(results.get(0).getString("pxResultCount"));
    oLog.debug("No of records inserted in DB : " + insertCount);

    return insertCount > 0;
  }

  @Override
  protected void initialize() {
    super.initialize();

    // Example: a commit size of 100 gives 500 rows per fetch; if at most 300 records may be
    // processed, the fetch size is capped at 300.
    fetchSize = maxBatchSize * 5;
    if (fetchSize > maxRecordsToProcess) {
      fetchSize = maxRecordsToProcess;
    }
    // Row count passed to deleteArchivalFailedCases when old failed entries are cleaned up.
    insertBatchSize = archiverSettings.getInsertBatchSize();
  }

  @Override
  protected void runStartServiceTasks() {
    super.runStartServiceTasks();

    if (oLog.isDebugEnabled()) {
      oLog.debug(
          "Additional settings - fetch size [%d], insert batch size [%d]",
          fetchSize, insertBatchSize);
    }

    dataBroker.startCrawlStatistics(
        Timestamp.from(Instant.now()),
        "Crawler manager service has started",
        serviceStartTime,
        System.currentTimeMillis(),
        forcedLogging);
  }

  @Override
  protected void runStopServiceTasks() {
    super.runStopServiceTasks();
    dataBroker.endCrawlStatistics(
        "timeStamp = "
            + new java.sql.Timestamp(System.currentTimeMillis())
            + ", took "
            + (System.currentTimeMillis() - serviceStartTime) / 1000
            + " seconds",
        serviceStartTime,
        System.currentTimeMillis());
  }

  @Override
  protected String getLogger() {
    return "datastoreexecutor.databroker.CrawlerManagerService";
  }

  @Override
  protected int getMaxBatchRequestors() {
    // The crawler's concurrency comes from the max-requestor-children setting, while the copier
    // uses its own copier-requestor setting.
    return archiverSettings.getMaxRequestorChildren();
  }

  @Override
  protected int getMaxRecordsToProcess() {
    return archiverSettings.getBatchSize();
  }

  @Override
  protected int getMaxBatchSize() {
    return archiverSettings.getCommitSize();
  }
}
