/*
 * Abstract base for archival managers that hand work to batch requestors, limited by a counting
 * semaphore sized from the subclass's maximum-requestor setting. The constructor stores the
 * collaborators, builds the logger from the subclass's getLogger and calls initialize, which reads
 * the abstract limits and creates the semaphore. runStartServiceTasks calls initialize again, so
 * each run gets a fresh start time and a full semaphore. A manager calls waitForRequestor before
 * each submission, gets the permit back through releaseRequestor or the task holding the
 * semaphore, and calls waitForAllBatchesToFinish to block until every permit has returned.
 * isSystemInvalid gates a run on environment checks and connection-broker validation.
 */
package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.google.common.base.Predicate;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.logicaldatastore.archivebroker.DataBrokerService;
import com.lanritec.pegarules.pub.PRInterruptedException;
import com.lanritec.pegarules.pub.PollForUpdate;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.platform.datastore.ConfigurationException;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.datastoreexecutor.crawler.internal.CaseAssociationsProvider;
import com.lanritec.platform.datastoreexecutor.crawler.internal.dao.DataRetentionPolicyDAO;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CaseHierarchy;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class ArchiverService implements DataBrokerService {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Default poll delay for waitForAllBatchesToFinish: 5 seconds converted to 5000 milliseconds. It
   * is static and not final, so one value is shared by every subclass.
   */
  protected static Long unitTime = TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS);
  protected LogHelper oLog;
  protected PRDataProviderForModules dataProvider;
  protected PRSessionProviderForModules sessionProvider;
  protected ArchiverSettings archiverSettings;
  protected SearchHelper searchHelper;
  protected DataBroker dataBroker;
  /**
   * One permit per requestor that may run a batch at the same time; initialize replaces it with a
   * full semaphore on each call.
   */
  protected Semaphore requestorAvailable;
  protected ArchiveValidator archiveValidator;
  protected int maxNumberOfRequestors;
  protected int maxRecordsToProcess;
  protected int maxBatchSize;
  /**
   * Set by initialize; runStopServiceTasks and the subclasses' statistics compute elapsed time
   * from it.
   */
  protected long serviceStartTime;
  protected boolean forcedLogging;

  /**
   * Constructor to set the value for Data broker service
   *
   * @param dataProvider Data provider for module
   * @param sessionProvider Session provider for module
   * @param dataBroker data broker
   * @param archiveValidator Archive Validator
   */
  public ArchiverService(
      PRDataProviderForModules dataProvider,
      PRSessionProviderForModules sessionProvider,
      ArchiverSettings archiverSettings,
      SearchHelper searchHelper,
      DataBroker dataBroker,
      ArchiveValidator archiveValidator) {

    this.dataProvider = dataProvider;
    this.sessionProvider = sessionProvider;
    this.archiverSettings = archiverSettings;
    this.searchHelper = searchHelper;
    this.dataBroker = dataBroker;
    this.archiveValidator = archiveValidator;
    // getLogger is abstract, so the subclass implementation runs here, before the subclass
    // constructor body has assigned its own fields.
    this.oLog = new LogHelper(getLogger());

    // initialize calls the abstract limit getters and any subclass override, so those may rely
    // only on fields assigned above, such as archiverSettings.
    initialize();
  }

  /**
   * Gives one permit back; managers call it when a submission fails or a batch is skipped, so
   * waitForAllBatchesToFinish can still reach the full count.
   */
  public void releaseRequestor() {
    requestorAvailable.release();
  }

  /**
   * Returns DAO class which provides data retention policy.
   *
   * @return DataRetentionPolicyDAO
   */
  public DataRetentionPolicyDAO getDataRetentionPolicyDAO() {
    return DataRetentionPolicyDAO.get();
  }

  /**
   * Returns CaseAssociationsProvider class.
   *
   * @return CaseAssociationsProvider
   */
  public CaseAssociationsProvider getCaseAssociationsProvider() {
    // A new provider is built on each call, so every getCaseHierarchy call uses its own instance.
    return new CaseAssociationsProvider(getDataProvider());
  }

  /**
   * Returns CaseHierarachy.
   *
   * @return CaseHierarachy
   */
  public CaseHierarchy getCaseHierarchy(String className) {
    CaseAssociationsProvider cap = getCaseAssociationsProvider();
    return cap.getCaseHierarchy(className);
  }

  /**
   * Returns getDataProvider.
   *
   * @return PRDataProviderForModules
   */
  public PRDataProviderForModules getDataProvider() {
    return dataProvider;
  }

  /**
   * Returns getSearchHelper.
   *
   * @return SearchHelper
   */
  public SearchHelper getSearchHelper() {
    return searchHelper;
  }

  public ArchiverSettings getArchiverSettings() {
    return archiverSettings;
  }

  /**
   * @param totalRecords
   * @param recordsProcessed
   * @param batchSize
   * @return number of records to update
   */
  public int getRecordsToUpdate(int totalRecords, int recordsProcessed, int batchSize) {
    // Example: 1000 total, 950 processed, batch size 100 gives a difference of 50, which is
    // returned. If processed exceeds total, the negative difference is returned unchanged.
    int difference = totalRecords - recordsProcessed;
    return (difference > batchSize) ? batchSize : difference;
  }

  /*This sets all the fields from database archiver settings */
  protected void initialize() {
    serviceStartTime = System.currentTimeMillis();
    maxNumberOfRequestors = getMaxBatchRequestors();
    maxRecordsToProcess = getMaxRecordsToProcess();
    maxBatchSize = getMaxBatchSize();
    // With a limit of zero, tryAcquire never succeeds and waitForRequestor keeps retrying until
    // the thread is interrupted.
    requestorAvailable = new Semaphore(maxNumberOfRequestors);
    forcedLogging = archiverSettings.useForcedLoggingEnabled();
  }

  protected void runStartServiceTasks() {
    // Re-reading the settings here means a run uses the limits current at its start, not those
    // from construction time.
    initialize();

    if (oLog.isDebugEnabled()) {
      oLog.debug(
          "Settings - max requestors [%d], max records to process [%d], max batch size [%d], forced logging [%s]",
          maxNumberOfRequestors, maxRecordsToProcess, maxBatchSize, forcedLogging);
    }
  }

  protected void runStopServiceTasks() {
    oLog.infoForced(
        String.format(
            "Time taken for %s task to complete: %s(ms)",
            this.getClass().getSimpleName(), (System.currentTimeMillis() - serviceStartTime)));
  }

  /**
   * Retries one-minute tryAcquire attempts until a permit is taken. On interruption it stops
   * waiting without a permit, so the caller goes on, and a later release can push the count above
   * the limit.
   */
  protected void waitForRequestor() {
    boolean isAvailable = false;
    while (!isAvailable) {
      try {
        // Timing out after a minute returns false and the loop tries again; only success or an
        // interrupt ends it.
        isAvailable = requestorAvailable.tryAcquire(1, TimeUnit.MINUTES);
      } catch (InterruptedException e) {
        oLog.error(
            "%s is interrupted, not waiting for requestor",
            new Object[] {this.getClass().getSimpleName(), e});
        isAvailable = true;
      }
    }
  }

  /**
   * waits for all the batches to finish, polling every 5 seconds.
   */
  protected void waitForAllBatchesToFinish() {
    waitForAllBatchesToFinish(unitTime);
  }

  /**
   * The check passed to PollForUpdate returns true once all permits are back and null while any
   * are still held. The value from execute is only logged as the finish status.
   */
  protected void waitForAllBatchesToFinish(Long delay) {
    oLog.debug(
        "%s - waiting for all batch activities to complete", this.getClass().getSimpleName());

    Boolean batchFinished =
        (Boolean)
            new PollForUpdate<>(
                    () -> {
                      oLog.debug(
                          "%s - available requestors [%d], expecting [%d]",
                          this.getClass().getSimpleName(),
                          requestorAvailable.availablePermits(),
                          maxNumberOfRequestors);
                      // Example: with a limit of 4, four free permits means no batch holds a
                      // requestor; three free means one batch is still running.
                      if (requestorAvailable.availablePermits() >= maxNumberOfRequestors) {
                        // A count above the limit occurs when a permit is released without having
                        // been acquired, for example after waitForRequestor gave up on an
                        // interrupt.
                        if (requestorAvailable.availablePermits() > maxNumberOfRequestors) {
                          oLog.warn(
                              "%s - there are more available requestors [%d] than expected [%d], batch activities are complete",
                              this.getClass().getSimpleName(),
                              requestorAvailable.availablePermits(),
                              maxNumberOfRequestors);
                        }
                        return true;
                      }
                      return null;
                    },
                    (Predicate) new TimeInterval(),
                    delay)
                .execute();
    oLog.debug(
        String.format(
            "%s - all batches have finished with status %s",
            this.getClass().getSimpleName(), batchFinished));
  }

  protected ArchiveQueueProcessor getArchiveQueueProcessor() {
    return ArchiveQueueProcessor.getInstance();
  }

  /**
   * Returns true only when serviceInterrupts throws PRInterruptedException. With no thread in the
   * container, or no pending interrupt, it returns false.
   */
  protected boolean processInterrupt() {
    try {
      IPRThread iPRThread = (IPRThread) ThreadContainer.get();
      if (iPRThread != null) iPRThread.serviceInterrupts();
    } catch (PRInterruptedException ex) {
      oLog.warnForced(
          "%s ended because an interrupt was detected", this.getClass().getSimpleName());
      return true;
    }
    return false;
  }

  protected boolean isAsyncProcessing() {
    // With a single requestor, batches run one after another.
    return maxNumberOfRequestors > 1;
  }

  /**
   * This checks the system for invalid scenarios.
   *
   * @return boolean
   */
  protected boolean isSystemInvalid() {
    // The checks run in order and stop at the first failure, so only one reason is logged.
    // Connection-broker validation runs only after every validator check passes.
    boolean isSystemInvalid = false;

    if (!archiveValidator.isOnCloud()) {
      oLog.warnForced(
          "Skipping %s, as it is currently only supported on the cloud",
          this.getClass().getSimpleName());
      isSystemInvalid = true;
    } else if (!archiveValidator.isDatabaseTypeSupported()) {
      oLog.warnForced(
          "Skipping %s, as it currently supports only Postgres on the cloud",
          this.getClass().getSimpleName());
      isSystemInvalid = true;
    } else if (archiveValidator.isMT()) {
      oLog.warnForced(
          "Skipping %s, as it is not supported for MT usage", this.getClass().getSimpleName());
      isSystemInvalid = true;
    } else if (archiveValidator.isSearchAsServiceEnabled()) {
      oLog.warnForced(
          "Skipping %s, search as a service is enabled", this.getClass().getSimpleName());
      isSystemInvalid = true;
    } else if (!performValidateConnectionBroker()) {
      isSystemInvalid = true;
    }
    return isSystemInvalid;
  }

  protected boolean performValidateConnectionBroker() {
    try {
      dataBroker.validateConnectionBroker();
    } catch (ConfigurationException Ex) {
      // Only a ConfigurationException whose message starts with the missing-configuration text
      // becomes false. Any other is rethrown to the caller of isSystemInvalid.
      if (Ex.getMessage()
          .startsWith("The DataStoreConfiguration was not found for the DB Name")) {
        oLog.error(
            "Unable to execute archival with any configuration that prevents the use of the new Connection Manager",
            Ex);

        return false;
      } else {
        throw Ex;
      }
    }

    return true;
  }

  /**
   * Returns the logger name
   *
   * @return the logger name
   */
  protected abstract String getLogger();

  /**
   * @return the maxBatchRequestors
   */
  protected abstract int getMaxBatchRequestors();

  /**
   * @return the maxRecordsToProcess
   */
  protected abstract int getMaxRecordsToProcess();

  /**
   * @return the maxBatchSize
   */
  protected abstract int getMaxBatchSize();
}
