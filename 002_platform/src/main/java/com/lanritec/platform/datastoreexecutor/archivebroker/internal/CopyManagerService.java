package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.google.inject.Inject;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.datastore.model.DataArchivalBatch;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.datastoreexecutor.copier.DataCopier;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;

import java.sql.Timestamp;
import java.time.Instant;

/**
 * Consumer side of archival. It takes batches from the copier queue and runs one copier task per
 * batch until it receives the poison pill.
 */
public class CopyManagerService extends ArchiverService {
  private static final String VERSION = ModuleVersion.register("$Id:CopyManagerService.java$");

  private DataCopier copier;

  /**
   * Constructor to set the value for Data broker service
   *
   * @param sessionProvider Session provider for module
   * @param dataBroker data broker
   * @param dataArchiverSettings archiver settings
   * @param archiveValidator
   */
  @Inject
  public CopyManagerService(
      PRSessionProviderForModules sessionProvider,
      DataCopier copier,
      ArchiverSettings dataArchiverSettings,
      DataBroker dataBroker,
      ArchiveValidator archiveValidator) {
    // No data provider or search helper is passed, so getDataProvider() and getSearchHelper()
    // return null for this service.
    super(null, sessionProvider, dataArchiverSettings, null, dataBroker, archiveValidator);
    this.copier = copier;
  }

  /** Run the copier task in batch mode */
  @Override
  public void runService() {
    // An invalid system returns before any statistics are started, so no end statistics are
    // written for that run either.
    if (isSystemInvalid()) return;

    runStartServiceTasks();
    startCopierTasks();
    runStopServiceTasks();
  }

  /**
   * Start copier tasks
   *
   * <p>Takes batches from the copier queue and submits a copier task for each one until the
   * poison pill is found, then waits for all batches to finish.
   *
   * @return true when the copier tasks have completed
   */
  private boolean startCopierTasks() {
    oLog.infoForced("CopyManagerService has started");
    int batchNumber = 1;
    boolean done = false;

    while (!done) {
      DataArchivalBatch archivalBatch = getNextBatch();
      // A null entry ends the loop the same way a real poison pill does.
      if (isPoisonPill(archivalBatch)) {
        oLog.debug("CopyManagerService has found poison pill, stopping service");
        done = true;
      } else {
        oLog.debug(
            String.format("Copy Manager has got batch %s, wating for a requestor", batchNumber));
        // The permit taken here passes to DataCopierTask together with the semaphore. It is
        // released below only if the task cannot be queued.
        waitForRequestor();

        oLog.debug("Copy Manager has got a requestor");
        submitCopyTask(batchNumber, archivalBatch);

        batchNumber++;
      }
    }

    // This runs after the pill is found, so the stop statistics cover the time of every submitted
    // batch.
    waitForAllBatchesToFinish();
    oLog.infoForced("CopyManagerService has finished");

    return true;
  }

  /**
   * Submit the copier task to a requestor
   *
   * @param batchNumber the batch number
   * @param archivalBatch the copy batch
   */
  private void submitCopyTask(int batchNumber, DataArchivalBatch archivalBatch) {
    ParameterPage params = sessionProvider.ctorParameterPage();

    oLog.debug(
        String.format(
            "Copy Manager service is starting copier task service - %S with batch %s",
            "pzDataBrokerService", batchNumber));

    params.put(
        "DataBrokerService",
        new DataCopierTask(
            copier, archivalBatch, "AT" + batchNumber, requestorAvailable));
    try {
      sessionProvider
          .getRequestorUtils()
          .queueBatchActivity(
              "Data-ArchivalMetadata", "pzDataBrokerService", params);
    } catch (Throwable t) {
      oLog.error(
          String.format(
              "Unable to submit data copier task for batch %S. Releasing requestor", batchNumber),
          t);
      releaseRequestor();
    }
  }

  /** @return the latest copy batch */
  DataArchivalBatch getNextBatch() {
    return getArchiveQueueProcessor().getCopierEntry();
  }

  private boolean isPoisonPill(DataArchivalBatch archivalBatch) {
    return archivalBatch == null || archivalBatch.isPoisonPill();
  }

  @Override
  protected void runStartServiceTasks() {
    super.runStartServiceTasks();

    dataBroker.startArchiveStatistics(
        Timestamp.from(Instant.now()),
        "Copy manager service has started",
        serviceStartTime,
        System.currentTimeMillis(),
        forcedLogging);
  }

  @Override
  protected void runStopServiceTasks() {
    super.runStopServiceTasks();
    dataBroker.endArchiveStatistics(
        "timestamp = "
            + new java.sql.Timestamp(System.currentTimeMillis())
            + ", took "
            + (System.currentTimeMillis() - serviceStartTime) / 1000
            + " seconds",
        serviceStartTime,
        System.currentTimeMillis());
  }

  @Override
  protected String getLogger() {
    return "datastoreexecutor.databroker.CopyManagerService";
  }

  @Override
  protected int getMaxBatchRequestors() {
    return archiverSettings.getMaxCopierRequestors();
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
