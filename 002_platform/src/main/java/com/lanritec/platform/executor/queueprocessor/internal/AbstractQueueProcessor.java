/*
 * Wraps a caller's clipboard page in a queue-processor message and hands it to a subclass for
 * storage, and moves a failed item from the broken-item table back to scheduled. enqueue first
 * checks the lock configuration. It may then cut the page down to just its pzInsKey, and builds
 * the wrapper through the message factory with tenant, node, access group and operator data taken
 * from the thread before calling the abstract enqueue. Finding the access group can push an
 * initial executable onto a thread that has no PublicAPI. isContextCreated records that push so
 * enqueue's finally can pop it. Deferred messages are grouped per database transaction name in the
 * map passed to the constructor.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.data.external.access.EngineDatabase;
import com.lanritec.pegarules.exec.external.util.TenantIdentifier;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.clipboard.PegaClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.BasicOperatorInfo;
import com.lanritec.pegarules.pub.context.EnqueueOperationConfig;
import com.lanritec.pegarules.pub.context.PRQueueException;
import com.lanritec.pegarules.pub.context.QueueProcessorLockConfiguration;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.authorization.IAuthorization;
import com.lanritec.pegarules.session.external.mgmt.IExecutable;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestorForModules;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.pegarules.session.external.mgmt.IPRThreadForModules;
import com.lanritec.platform.executor.internal.config.BasicOperatorInfoTransformer;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageBuilder;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageFactory;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class AbstractQueueProcessor {

  private static final String VERSION = ModuleVersion.register("$Id$");
  private static final LogHelper LOGGER = new LogHelper("QueueProcessorEnqueue");
  private static final String REPAIR = "Repair";
  String queueName;
  QueueProcessorRegistrar qpRegistrar;
  /**
   * Keyed by the current database transaction name; a list for a key is created only when
   * getDeferredMessages or addMessageToDeferredMap first sees that key.
   */
  private Map<String, List<ClipboardPage>> deferredMessagesMap;
  IPRThreadForModules prThread;
  private final PRSessionProviderForModules sessionProvider;
  /**
   * Set true only by getAccessGroupFromUserContent when the thread had no PublicAPI; enqueue's
   * finally clears it and pops that context, so each pushed context is popped once.
   */
  boolean isContextCreated;
  private final QueueProcessorMessageFactory messageFactory;

  public AbstractQueueProcessor(
      String queueName,
      IPRThreadForModules prThread,
      Map<String, List<ClipboardPage>> deferredMessagesMap,
      QueueProcessorRegistrar qpRegistrar,
      PRSessionProviderForModules sessionProvider,
      QueueProcessorMessageFactory messageFactory) {
    // The check runs before any field is assigned, so a null or empty name throws PRQueueException
    // and no instance is built.
    validateQueueProcessorName(queueName);
    this.queueName = queueName;
    this.prThread = prThread;
    this.deferredMessagesMap = deferredMessagesMap;
    this.qpRegistrar = qpRegistrar;
    this.sessionProvider = sessionProvider;
    isContextCreated = false;
    this.messageFactory = messageFactory;
  }

  private void validateQueueProcessorName(String queueProcessorName) {
    if (queueProcessorName == null || queueProcessorName.isEmpty())
      throw new PRQueueException("Enqueue failed: Queue processor name is null or empty");
  }

  /**
   * Returns the list stored in the map rather than a copy, so pages a caller adds to it stay in
   * the entry for the current transaction; on first access an empty list is stored and returned.
   */
  public List<ClipboardPage> getDeferredMessages() {

    String currentTransactionName = getCurrentTransactionName();
    List<ClipboardPage> deferredMessages = deferredMessagesMap.get(currentTransactionName);
    if (deferredMessages == null) {

      deferredMessages = new ArrayList<>();
      deferredMessagesMap.put(currentTransactionName, deferredMessages);
    }
    return deferredMessages;
  }

  /**
   * Enqueue data, i.e. the message pages . Called from the public enqueue methods of subclasses. It
   * gets the queue processor given the name of the queue adds context if it is not already added to
   * the operator context . Populates the wrapper page with data given in the arguments.
   *
   * @param activityName
   * @param aMessagePage
   * @param config
   * @param partitionKey partition key to be used to store data
   */
  @VisibleForTesting
  String enqueue(
      String activityName,
      ClipboardPage aMessagePage,
      EnqueueOperationConfig config,
      String partitionKey) {
    // Runs before any page is created, so a lock configuration that does not fit the page fails
    // the enqueue with nothing built or pushed.
    validateInputs(queueName, aMessagePage,
        config);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Enqueuing message to " + queueName + " with " + activityName + " activity");
    }

    // Example: snapshot off and pzInsKey "K1" gives true, so the page is replaced by a fresh page
    // holding only pzInsKey "K1", and the wrapper's enqueue-snapshot flag is false. Snapshot on,
    // or no pzInsKey, gives false, and the whole page is queued with the flag true.
    boolean queuePageWithInsKey = shouldUseInsKey(aMessagePage, config.isSnapShot());
    if (queuePageWithInsKey) {
      aMessagePage = createPageWithInsKey(getInsKey(aMessagePage), aMessagePage.getClassName());
    }

    // This id is given to the wrapper as its message id and returned to the caller.
    final String msgId = UUID.randomUUID().toString();
    try {
      QueueProcessorMessageBuilder messageBuilder =
          createWrapperPageBuilder(msgId, queueName, activityName, aMessagePage, config,
              !queuePageWithInsKey);
      LOGGER.debug("Creating wrapper page.");
      // The wrapper page replaces the content page from here on, so the abstract enqueue receives
      // the wrapper and not the caller's page.
      aMessagePage = messageBuilder.toPage(prThread::createPage);
      enqueue(queueName, partitionKey, getPublicAPI(), config, aMessagePage);
    } finally {
      // Runs on success and on any exception from building or storing, so a context pushed while
      // the access group was being resolved is always popped.
      if (isContextCreated) {
        isContextCreated = false;
        popContext(getPublicAPI());
      }
    }

    return msgId;
  }

  private PublicAPI getPublicAPI() {
    return prThread.getPublicAPI();
  }

  @VisibleForTesting
  boolean shouldUseInsKey(ClipboardPage aMessagePage, boolean aUseQueuedPageSnapShotForProcessing) {
    // A snapshot request always ruled out reduction to pzInsKey, even when the page has a key.
    if (aUseQueuedPageSnapShotForProcessing)
      return false;

    String insKey = getInsKey(aMessagePage);
    return !StringUtils.isBlank(insKey);
  }

  /**
   * Stores the prepared wrapper page in the underlying queue.
   */
  protected abstract void enqueue(
      String queueProcessorName,
      String partitionKey,
      PublicAPI tools,
      EnqueueOperationConfig config,
      ClipboardPage messagePage);

  private void validateInputs(
      String queueProcessorName,
      ClipboardPage aMessagePage, EnqueueOperationConfig config) {
    validateLockConfiguration(queueProcessorName, aMessagePage, config.getLockConfig(),
        config.isSnapShot());
  }

  protected QueueProcessorMessageBuilder createWrapperPageBuilder(
      String msgId,
      String queueProcessorName,
      String activityName,
      ClipboardPage aMessagePage,
      EnqueueOperationConfig config,
      boolean enQueueSnapshot) {
    // getAccessGroup is evaluated inside this chain and may push a context and set
    // isContextCreated; attempts start at 0; the create time comes from the engine's timestamp
    // string, and the enqueue timestamp is epoch milliseconds.
    QueueProcessorMessageBuilder builder =
        messageFactory.create(queueProcessorName, msgId)
            .withContent(aMessagePage)
            .withLockingConfig(config.getLockConfig())
            .withEnqueueSnapshot(enQueueSnapshot)
            .withTenatId(getTenantId())
            .withNodeId(getNodeId())
            .withAttempts(0)
            .withActivity(activityName)
            .withActivityParams(config.getActivityParams())
            .withAccessGroup(getAccessGroup(config.getAccessGroup(), aMessagePage.getClassName(),
                queueProcessorName))
            .withRunInSRC(getRunInSRC())
            .withCreateDateTime(getCreateDateTime())
            .withAlertConfigs(config.getAlertConfigs().values())
            .withBasicOperatorInfo(getBasicOperatorInfo())
            .withEnqueueTimestamp(System.currentTimeMillis());
    // The activity step execution context is optional and is set on the builder only when present.
    config.getActivityStepExecutionContext().ifPresent(builder::withActivityStepExecutionContext);

    return builder;
  }


  private BasicOperatorInfo getBasicOperatorInfo() {
    return BasicOperatorInfoTransformer.fromPage(getPublicAPI().getRequestor().getRequestorPage());
  }


  private String getCreateDateTime() {
    return getPublicAPI().getDateTimeUtils().getCurrentTimeStamp();
  }

  /**
   * @return the current transaction name.
   */
  private String getCurrentTransactionName() {
    // Needs the thread's database to be an EngineDatabase; the name returned keys the
    // deferred-message map.
    return ((EngineDatabase) getThread().getDatabase()).getCurrentTransactionName();
  }

  private String getNodeId() {
    return getRequestor().getNode().getNodeUniqueID();
  }

  private boolean getRunInSRC() {
    return prThread.getThreadPage().getBoolean("pzRunInSystemRuntimeContext");
  }

  /**
   * Added to the map of pages to be inserted in the same transaction, in the PRThread
   */
  void addMessageToDeferredMap(ClipboardPage aMessagePage) {
    // Uses the same lazy list creation as getDeferredMessages and then appends, so pages queued in
    // one transaction collect in one list.
    String currentTransactionName = getCurrentTransactionName();
    if (deferredMessagesMap.get(currentTransactionName) == null)
    {
      deferredMessagesMap.put(currentTransactionName, new ArrayList<>());
    }
    deferredMessagesMap.get(currentTransactionName).add(aMessagePage);
  }

  /**
   * Empties the current transaction's list but leaves its key in the map; does nothing if that
   * transaction has no list.
   */
  public void removeDeferredMessages() {

    List<ClipboardPage> deferredlist = deferredMessagesMap.get(getCurrentTransactionName());
    if (deferredlist != null) {
      deferredlist.clear();
    }

  }

  /**
   * Block the queueing of current snapshot when use of clipboard snapshot for processing is on and
   * the queued item page should have pzInsKey when locking is enabled.
   *
   * @throws PRQueueException if the lock configuration does not fit the page
   */
  private void validateLockConfiguration(
      String queueProcessorName,
      ClipboardPage aMessagePage,
      QueueProcessorLockConfiguration aLockConfig,
      boolean aUseCurrentSnapShotForProcessing) {

    String insKey = getInsKey(aMessagePage);

    // Example: lock type NONE accepts a blank pzInsKey, while any other lock type requires a
    // non-blank one.
    if (StringUtils.isBlank(insKey)
        && aLockConfig.getLockType() != QueueProcessorLockConfiguration.LOCK_TYPE.NONE) {
      throw new PRQueueException(
          String.format("Enqueue to queue processor %s failed : The clipboard page "
              + "passed to enqueue should have non empty pzInsKey when locking is enabled.",
              queueProcessorName));
    }

    // This check is independent of the key: with locking on, a snapshot request fails even if
    // pzInsKey is present.
    if (aUseCurrentSnapShotForProcessing
        && aLockConfig.getLockType() != QueueProcessorLockConfiguration.LOCK_TYPE.NONE) {
      throw new PRQueueException(
          String.format("Enqueue to queue processor %s failed : Queueing current "
              + "snapshot of page is not allowed when locking is enabled.",
              queueProcessorName));
    }
  }

  private static String getInsKey(ClipboardPage aItemPage) {
    // The result may be missing or empty, which is why every caller tests it with
    // StringUtils.isBlank.
    return aItemPage.getStringIfPresent("pzInsKey");
  }

  /**
   * Create page with pzInsKey.
   *
   * @param insKey the ins key for which it should be constructed
   * @return new cb page with inskey
   */
  @VisibleForTesting
  ClipboardPage createPageWithInsKey(String insKey, String className) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Creating page with " + insKey + " inskey. Ignoring all other properties");
    }

    // Caller won't set class if the queued page is classless
    if (StringUtils.isBlank(className)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Considering class as baseclass as queued page is classless");
      }
      className = "@baseclass";
    }

    // The new page is unnamed and carries only pzInsKey; every other property of the queued page
    // is dropped.
    ClipboardPage page = prThread.createPage(className, "");
    page.putString("pzInsKey", insKey);
    return page;
  }

  @VisibleForTesting
  String getAccessGroup(String accessGroupFromEnqueueConfig, String aMessageClass,
      String queueProcessorName) {
    // A non-blank access group in the enqueue config always wins; otherwise it is derived from the
    // thread and message class.
    if (!StringUtils.isBlank(accessGroupFromEnqueueConfig)) {
      return accessGroupFromEnqueueConfig;
    } else {
      return getAccessGroupFromUserContent(aMessageClass, queueProcessorName);
    }
  }

  private String getAccessGroupFromUserContent(String aMessageClass, String queueProcessorName) {
    PublicAPI tools = getThread().getPublicAPI();
    // A thread without a PublicAPI first gets an initial executable, and the flag makes enqueue
    // pop that context afterwards.
    if (tools == null) {
      sessionProvider.getInitialExecutable((IPRThread) getThread());
      isContextCreated = true;
    }

    // Needs a non-blank pxCurrentApplication on the thread page, after trimming; otherwise the
    // error is logged and the enqueue throws.
    if (getThread().getThreadPage().getString("pxCurrentApplication").trim().length() > 0) {
      return setAuthorizationDetailsFromMessageClass(aMessageClass, queueProcessorName);
    } else {
      String errorMessage =
          String.format("Enqueue to queue processor %s failed : Unable to find current "
              + "application from the current thread page", queueProcessorName);
      LOGGER.error(errorMessage);
      throw new PRQueueException(errorMessage);
    }
  }

  private String setAuthorizationDetailsFromMessageClass(String objClass,
      String queueName) {
    String agToUse = getAccessGroupToUse(objClass);

    // An empty access group after the fallback in getAccessGroupToUse ends the enqueue with
    // PRQueueException.
    if (agToUse.length() > 0) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Adding access group " + agToUse);
      }
      return agToUse;
    } else {
      String errorMessage =
          String.format("Enqueue to queue processor %s failed : Unable to determine "
              + "access group to use for the class %s", queueName, objClass);
      LOGGER.error(errorMessage);
      throw new PRQueueException(errorMessage);
    }
  }

  private String getAccessGroupToUse(String objClass) {
    String agToUse = ((IAuthorization) getThread().getAuthorization())
        .determineAccessGroupToUse(getThread().getPublicAPI(), objClass);
    // An empty result or "(none)" from the authorization falls back to the thread page's
    // pxCurrentAccessGroup, which may itself be empty and is then rejected by the caller.
    if ((agToUse.length() == 0) || ("(none)".equals(agToUse))) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Using current access group for processing message");
      }
      agToUse = getThread().getThreadPage().getString("pxCurrentAccessGroup");
    }
    return agToUse;
  }

  private String getTenantId() {
    return getRequestor().getTenantIDHash();
  }

  private IPRThreadForModules getThread() {
    return prThread;
  }

  public IPRRequestorForModules getRequestor() {
    return prThread.getRequestor();
  }

  /**
   * Only checks that a config was found; a null config throws PRQueueException naming the queue
   * processor.
   */
  void validateQueueProcessorConfig(String queueProcessorName, QueueProcessorConfig config) {

    if (config == null) {
      throw new PRQueueException(
          String.format("Enqueue to queue processor %s failed : Unable to find the"
              + " queue processor instance in memory.", queueProcessorName));
    }
  }

  @VisibleForTesting
  void validateQueueItemPage(
      ClipboardPage aMessagePage, QueueProcessorConfig queueProcessor) {

    // A null page fails first; otherwise a page carrying any messages fails, and the exception
    // text lists those messages.
    if (aMessagePage == null) {
      throw new PRQueueException(
          String.format("Enqueue to queue processor %s failed : The clipboard page "
              + "passed to enqueue is null.", queueName));
    } else if (aMessagePage.hasMessages()) {
      throw new PRQueueException(
          String.format("Enqueue to queue processor %s failed : The clipboard page "
              + "passed to enqueue has the following error messages: %s", queueName,
              aMessagePage.getMessagesAll()));
    }

  }

  @VisibleForTesting
  void validateActivityName(String activityName) {
    if (StringUtils.isBlank(activityName))
      throw new PRQueueException("Enqueue to queue processor failed : Activity name is null or empty");
  }

  /**
   * Needs the PublicAPI to also be an IExecutable, and pops its top context.
   */
  void popContext(PublicAPI tools) {
    ((IExecutable) tools).pop();
  }

  protected void validateItemId(String value, String operation) {
    // A null, empty or blank id throws, and the message names the operation, such as Repair, and
    // the queue.
    if (StringUtils.isBlank(value)) {
      throw new PRQueueException(
          String.format("%s from queue processor %s failed : message id can't be null/Empty",
              operation, queueName));
    }
  }

  /**
   * Steps run in this order: check the id, load the broken item, check that it exists and that its
   * tenant matches, build the repaired copy, then move it. Each failure throws PRQueueException,
   * so this method either returns true or throws.
   */
  public boolean repair(String itemId) {
    validateItemId(itemId, REPAIR);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Trying to repair item [%s] from queue processor [%s].",
          new Object[]{itemId, queueName});
    }

    ClipboardPage brokenMessage = getMessageFromBrokenQueue(itemId);
    validateBrokenMessage(itemId, brokenMessage);
    ClipboardPage repairedMessage = createRepairedPage(brokenMessage);
    moveItemToScheduled(itemId, brokenMessage, repairedMessage);
    return true;
  }

  private void moveItemToScheduled(String itemId, ClipboardPage brokenMessage, ClipboardPage repairedMessage) {
    // Deleting the broken item and saving the repaired one are deferred and then committed
    // together. On a DatabaseException the operations are rolled back; a rollback failure is only
    // logged, and the original error is rethrown as PRQueueException.
    try {
      Database db = prThread.getDatabase();
      db.deleteDeferred(brokenMessage.getString("pzInsKey"), false, false, false, null);
      db.saveDeferred(repairedMessage, true, false);
      db.commit();

    } catch (DatabaseException dbEx) {
      LOGGER.error(dbEx,
          "caught DatabaseException while repairing item [%s] for queue processor [%s] ",
          new Object[]{itemId, queueName});
      try {
        prThread.getDatabase().rollback();
      } catch (DatabaseException ex) {
        LOGGER.error(ex,
            "caught DatabaseException while performing rollback to repair item [%s] for queue processor [%s]",
            new Object[]{itemId, queueName});
      }
      throw new PRQueueException(String.format(
          "Repair from  queue processor [%s] failed for item [%s] : %s ", queueName, itemId,
          dbEx.getMessage()));
    }
  }

  private void validateBrokenMessage(String itemId, ClipboardPage brokenMessage) {
    if (brokenMessage == null) {
      throw new PRQueueException(String.format(
          "Repair from queue processor [%s] failed : Item [%s] not found", queueName, itemId));
    }

    // Needs the page to be a PegaClipboardPage in order to read the tenant it was queued from.
    String msgTenantContext = ((PegaClipboardPage) brokenMessage).getTenantId();
    if (!isActionAllowedFromThisTenant(msgTenantContext)) {
      throw new PRQueueException(String.format(
          "Repair from queue processor [%s] failed : Item [%s] queued from tenant context : [%s] , can't be repaired from current context : [%s].",
          queueName, itemId, msgTenantContext, getTenantId()));

    }
  }

  private ClipboardPage getMessageFromBrokenQueue(String itemId) {

    // The broken item is looked up by its class and pzMessageID, the id given to repair; a lookup
    // that finds nothing returns null, which validateBrokenMessage rejects.
    StringMap keys = new HashStringMap();
    keys.put("pxObjClass", "System-Message-QueueProcessor-BrokenItem");
    keys.put("pzMessageID", itemId);

    try {
      return prThread.getDatabase().open(keys, true);
    } catch (DatabaseException ex) {
      throw new PRQueueException(
          String.format("Repair from queue processor [%s] failed for Item [%s]", queueName, itemId),
          ex);
    }
  }

  private boolean isActionAllowedFromThisTenant(String itemTenantID) {
    String currentTenantId = getTenantId();
    // Example: an item with a blank tenant can be repaired only when the current tenant hash
    // equals the default shared tenant's hash. Otherwise the two hashes must match, ignoring case.
    if (StringUtils.isBlank(itemTenantID)
        && TenantIdentifier.oDefaultShared.getTenantHash().equalsIgnoreCase(currentTenantId))
      return true;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Current tenant context is [%s], message tenant context is [%s]",
          new Object[]{currentTenantId, itemTenantID});
    }
    return currentTenantId.equalsIgnoreCase(itemTenantID);
  }

  private ClipboardPage createRepairedPage(ClipboardPage brokenMessage) {

    String currentTimeStamp = getPublicAPI().getDateTimeUtils().getCurrentTimeStamp();
    // All properties of the broken item are copied onto a DelayedItem-class page, and its status
    // is set to SCHEDULED. The attempt and lock counters are reset to 0, and processing and create
    // times are set to the current timestamp.
    ClipboardPage aInstancePage =
        prThread.createPage("System-Message-QueueProcessor-DelayedItem", "repairedPage");
    aInstancePage.putAll(brokenMessage, (byte) 0);
    aInstancePage.putString("pyItemStatus", "SCHEDULED");
    aInstancePage.putString("pzAttempts", "0");
    aInstancePage.putString("pzTimeForProcessing", currentTimeStamp);
    aInstancePage.putString("pzAcquireLockAttempts", "0");
    aInstancePage.putString("pzAcquireLockFirstAttempt", "");
    aInstancePage.putString("pxQueuingNodeId", getNodeId());
    aInstancePage.putString("pxCreateDateTime", currentTimeStamp);
    // Error details, pzInsKey, stream position and partition, last execution time, class label and
    // status are removed so the copy does not carry the broken item's run state or key.
    aInstancePage.remove("pzProcessingErrorDetails");
    aInstancePage.remove("pzInsKey");
    aInstancePage.remove("pxStreamPosition");
    aInstancePage.remove("pxStreamPartition");
    aInstancePage.remove("pzLastExecutionDateTime");
    aInstancePage.remove("pyObjClassLabel");
    aInstancePage.remove("pyStatus");

    return aInstancePage;
  }

}
