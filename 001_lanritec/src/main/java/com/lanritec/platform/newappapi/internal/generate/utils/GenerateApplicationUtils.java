package com.lanritec.platform.newappapi.internal.generate.utils;

import com.google.common.collect.Maps;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.factory.StringBuilderFactory;
import com.lanritec.pegarules.pub.PRException;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.ProcessingStatus;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.DateTimeUtils;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.INewApplicationUtils;
import com.lanritec.platform.newappapi.internal.config.Queue;
import com.lanritec.platform.newappapi.internal.config.Queues;
import com.lanritec.platform.newappapi.internal.generate.GenerateApplicationTransaction;
import com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils;

import java.util.Map;

/**
 * Utility class for the generation
 */
public class GenerateApplicationUtils
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(GenerateApplicationTransaction.class);

  private final PegaAPI pegaAPI;
  private final ClipboardPage pyApplicationGenerator;
  private final Database database;
  private final DateTimeUtils dateTimeUtils;
  private final ProcessingStatus stepStatus;
  private final ClipboardProperty committedItems;
  private final Map<String, ClipboardPage> mapOfExistingNonVersionedRules;
  private final Queues queues;
  private final INewApplicationUtils utils;

  private boolean verboseModeEnabled;
  private boolean userGenerationEnabled;

  public GenerateApplicationUtils(INewApplicationTransaction newAppTransaction)
  {
    utils = newAppTransaction.getUtils();
    pegaAPI = newAppTransaction.getPegaAPI();
    database = pegaAPI.getDatabase();
    pyApplicationGenerator  = newAppTransaction.getGenerationPage();

    // Load configuration settings
    ClipboardPage generationSettings = newAppTransaction.getConfiguration().getGenerationSettings();
    verboseModeEnabled = generationSettings.getBoolean(".pyVerboseModeEnabled");
    userGenerationEnabled = generationSettings.getBoolean("pyAllowUserGeneration");

    dateTimeUtils = pegaAPI.getDateTimeUtils();
    stepStatus = pegaAPI.getStepStatus();
    queues = newAppTransaction.getQueues();
    committedItems = queues.getCommittedItems();
    // Keyed by pzInsKey; holds the database copy of existing non-versioned records, taken before
    // the first save, so deleteObjects can restore them instead of deleting.
    mapOfExistingNonVersionedRules = Maps.newHashMap();
  }

  /**
   * Writes a message to the log and the tracer when verbose mode is enabled
   * @param message The message to be logged
   */
  public void logMessage(String message)
  {
    if (!verboseModeEnabled)
    {
      return;
    }

    oLog.infoForced(message);
    pegaAPI.logTraceEvent("Debug", "Message", "", "Pega-RulesEngine", message, "", true, pegaAPI.getPrimaryPage(), pegaAPI.getParameterPage(), null);
  }

  /**
   * Saves every item of the given queue, using an Obj-Save or a standard save as appropriate
   * for each object.
   * @param objectQueue The list of rules for saving
   * @param aDoCommit whether a commit should be done after each save
   * @param aDoObjSave whether an objSave should be done *regardless* of the class of the object page
   * @return success or failure
   */
  public boolean saveObjects(Queue objectQueue, boolean aDoCommit, boolean aDoObjSave)
  {
    // Every queued page goes through saveObject with the same two flags; the overall result is
    // whatever Queue.processItems makes of the per-page results.
    return objectQueue.processItems(page -> saveObject(page, aDoCommit, aDoObjSave));
  }

  /**
   * Common method to save objects. Insures that a save of an object is done according
   * to the type of the object.
   * @param aObjectPage The rule page to be saved
   * @param aDoCommit whether a commit should be done after the save
   * @param aDoObjSave whether an objSave should be done *regardless* of the class of the object page
   * @return whether or not the save was a success
   */
  public boolean saveObject(ClipboardPage aObjectPage, boolean aDoCommit, boolean aDoObjSave)
  {
    // A null page counts as a failed save.
    if (aObjectPage == null)
    {
      return false;
    }

    // if we are in the process of creating an operator, flag it off as disabled
    flagOperatorAsDisabled(aObjectPage);

    // The class list can only force an Obj-Save; the caller's flag can add it but never turn it
    // off for these classes.
    boolean doObjSave = aDoObjSave || this.doesClassRequireBasicSave(aObjectPage.getString("pxObjClass"));

    // Short-circuit: the pending and committed lists are touched, and a commit tried, only after
    // the save itself succeeded.
    return attemptSave(aObjectPage, doObjSave) && updatePendingAndCommittedLists(aObjectPage, aDoCommit);
  }

  boolean attemptSave(ClipboardPage aObjectPage, boolean doObjSave)
  {
    if (aObjectPage == null)
    {
      return false;
    }

    ClipboardPage pageToSave = aObjectPage;
    String objClass = aObjectPage.getString("pxObjClass");
    boolean requiresTopLevelPage = doesObjectRequireTopLevelPageForSave(objClass);

    if (requiresTopLevelPage)
    {
      // Rule-Application is saved from a temporary top-level page; the saved state is copied back
      // and the temporary page removed, so the caller's page reflects what was written.
      pageToSave = pegaAPI.createPage(objClass, "TmpPgToSave");
      pageToSave.replace(aObjectPage);
    }

    // The snapshot must be taken before the save, while the database still holds the original
    // record.
    cacheNonRuleResolvedInstance(pageToSave);
    boolean saveSuccessful = doObjSave ? doBasicSave(pageToSave) : doStandardSave(pageToSave);

    if (requiresTopLevelPage)
    {
      aObjectPage.replace(pageToSave);
      pageToSave.removeFromClipboard();
    }

    return saveSuccessful;
  }

  /** setup a new operator to be disabled unless user generation is allowed */
  void flagOperatorAsDisabled(ClipboardPage aObjectPage)
  {
    if (aObjectPage == null)
    {
      return;
    }

    // if we are in the process of creating an operator, flag it off as disabled
    if ( "Data-Admin-Operator-ID".equalsIgnoreCase(aObjectPage.getString("pxObjClass")) && "".equals(aObjectPage.getString("pzInsKey")))
    {
      // Only new operators, those with an empty pzInsKey, reach here; with user generation off
      // they are created deactivated and must change their password at next login.
      if (!userGenerationEnabled)
      {
        aObjectPage.putString("pyOperatorIsDeactivated", "true");
        aObjectPage.putString("pyChangePasswordOnNextLogin", "true");

        // since this is an operator id, set a system generated password & have them change it!
        ClipboardPage policy = pegaAPI.findPage("Declare_AuthPolicies");
        // The generated password meets the minimum length and character counts read from the
        // Declare_AuthPolicies page.
        String randomPassword = pegaAPI.getPRCrypto().generateRandomPassword(pegaAPI,
                                                                             policy.getInteger("pyMinOperPwdLength"),
                                                                             policy.getInteger("pyMinNumericCharsInOperPwd"),
                                                                             policy.getInteger("pyMinLowerCaseCharsInOperPwd"),
                                                                             policy.getInteger("pyMinUpperCaseCharsInOperPwd"),
                                                                             policy.getInteger("pyMinSpecialCharsInOperPwd"));
        aObjectPage.putString("pyPwdCurrent", randomPassword);

      }
    }
  }

  /** Caches the initial instance of an existing record of a non-versioned class that we
   * modify, so that we can restore back to original state if rollback is required.
   * If it IS a new instance then there is no need to store this.
   */
  void cacheNonRuleResolvedInstance(ClipboardPage aObjectPage)
  {
    IRecordManagementUtils recordManagementUtils = this.utils.getRecordMgmtUtils();
    String insKey = aObjectPage.getString("pzInsKey");

    try
    {
      ClipboardPage openPage;
      // Only the first snapshot per key is kept, so a second save of the same record in this run
      // never replaces the original; versioned classes and records that open returns null for are
      // not cached.
      if (mapOfExistingNonVersionedRules.get(insKey) == null &&
          !recordManagementUtils.doesClassUseVersioning(aObjectPage.getString("pxObjClass")) &&
          (openPage = database.open(aObjectPage, true)) != null)
      {
        mapOfExistingNonVersionedRules.put(insKey, openPage);
      }
    }
    catch (DatabaseException e)
    {
      // The failure is only logged; the save goes ahead, but on rollback this record will be
      // deleted rather than restored.
      oLog.error("Failed to open non rule resolved instance", e);
    }
  }

  /**
   * Does an objSave given an objectPage and checks the result for messages or a failed status.
   * @param aObjectPage The page being saved
   * @return success or failure
   */
  boolean doBasicSave(ClipboardPage aObjectPage)
  {
    if (!attemptBasicSave(aObjectPage))
    {
      return false;
    }

    // A save can return normally yet leave messages on the page or a step status of severity 30;
    // either counts as failure.
    if (checkForMessagesOrFailStatusAndHandle(aObjectPage))
    {
      try
      {
        logMessage("... (ObjSave) failed: " + database.getHandle(aObjectPage));
      }
      catch (PRRuntimeException de)
      {
        oLog.error("Failed to acquire handle for object being Obj-Saved", de);
      }

      return false;
    }

    logMessage("... (ObjSave) successful :  " + aObjectPage.getString("pzInsKey"));
    return true;
  }

  boolean attemptBasicSave(ClipboardPage aObjectPage)
  {
    try
    {
      logMessage("... Attempting to (ObjSave)");
      // Unlike the standard path, which runs the Save activity, this path writes directly, so
      // create and update fields are stamped here first.
      setCreateUpdateInformation(aObjectPage);
      database.save(aObjectPage, false, false);

      return true;
    }
    catch (Exception e)
    {
      oLog.error("Error in attemptBasicSave", e);
      // handleError records the failure on .pyError and sets severity 30, which later status
      // checks read.
      handleError(aObjectPage);
      return false;
    }
  }

  /**
   * Does a standard save, building necessary parameter pages for the save, and checks the
   * result for messages or a failed status.
   * @param aObjectPage The object being saved
   * @return success or failure
   */
  boolean doStandardSave(ClipboardPage aObjectPage)
  {
    if (!attemptStandardSave(aObjectPage))
    {
      return false;
    }

    if (checkForMessagesOrFailStatusAndHandle(aObjectPage))
    {
      try
      {
        logMessage("... (Save) failed: " + database.getHandle(aObjectPage));
      }
      catch (PRRuntimeException de)
      {
        oLog.error("Failed to acquire handle for object being Saved", de);
      }

      return false;
    }

    logMessage("... (Save) successful : " + aObjectPage.getString("pzInsKey"));
    return true;
  }

  boolean attemptStandardSave(ClipboardPage aObjectPage)
  {
    // Create the necessary parameter page needed for save.
    ParameterPage params = utils.getNewParameterPage();
    // Read by the Save activity: history and date checks are skipped, but validation still runs.
    params.putString("isAutoGenerated", "true");
    params.putString("HistoryMemo", "");
    params.putString("SkipHistory", "true");
    params.putString("SkipDateCheck", "true");
    params.putString("SkipValidation", "false");
    params.putString("savedFromNewAppAPI", "true");
    if("Rule-Obj-CaseType".equals(aObjectPage.getString("pxObjClass")))
    {
      params.putString("SkipSFValidation", "true");
    }

    try
    {
      logMessage("... Attempting to (Save)");
      utils.callActivity(aObjectPage, "Save", params);
      return true;
    }
    catch (Exception e)
    {
      oLog.error("Error in attemptStandardSave", e);
      handleError(aObjectPage);
      return false;
    }
  }

  boolean updatePendingAndCommittedLists(ClipboardPage aObjectPage, boolean aDoCommit)
  {
    String pzInsKey = aObjectPage.getString("pzInsKey");

    // The key is queued; with a commit, doAttemptCommit commits now and moves it to the committed
    // list, otherwise it waits for a later doAttemptCommit.
    queues.getQueuedItems().add(pzInsKey);
    if (aDoCommit)
    {
      return doAttemptCommit();
    }
    return true;
  }

  public boolean doAttemptCommit()
  {
    // An empty queue means nothing to commit, so success is reported without touching the
    // database.
    if (queues.getQueuedItems().size() == 0)
    {
      return true;
    }

    try
    {
      logCommitMessage();
      database.commit();
    }
    catch (PRRuntimeException e)
    {
      oLog.error("Error in doAttemptCommit", e);
      // There is no page here, so the error summary holds only the milestone message and any
      // results already on .pyError.
      handleError(null);
      return false;
    }

    // Check for any messages or error status.  If error occurs, call handleError to record error and perform any specific processing.
    if (checkForMessagesOrFailStatusAndHandle(null))
    {
      return false;
    }

    // Queued keys become committed only after the commit succeeded and no error status is set.
    movePendingToCommitted();
    return true;
  }

  boolean checkForMessagesOrFailStatusAndHandle(ClipboardPage aObjectPage)
  {
    // Severity 30 is the level handleError sets; a page carrying messages fails even when the
    // status is lower.
    int worstSeverity = stepStatus.getWorstSeverity();
    if ( (aObjectPage != null && aObjectPage.hasMessages()) || worstSeverity == 30)
    {
      if (worstSeverity == 30)
      {
        oLog.error("Error during checkForMessagesOrFailStatusAndHandle " + stepStatus.getWorstMessage());
      }
      handleError(aObjectPage);
      return true;
    }

    return false;
  }

  public boolean postProcessObjects(Queue objectQueue)
  {
    return objectQueue.processItems( this :: processObjectPostSave );
  }

  boolean processObjectPostSave(ClipboardPage objectPage)
  {
    if (objectPage == null)
    {
      return false;
    }

    // The post-save activity runs on a fresh top-level copy named TopLevelObjectPage; the result
    // is copied back to the caller's page even when the activity throws.
    ClipboardPage topLevelObjectPage = pegaAPI.createPage("", "");
    topLevelObjectPage.replace(objectPage);
    topLevelObjectPage.rename("TopLevelObjectPage");

    boolean success;
    try {
      logMessage( "Performing postprocessing on: " +  topLevelObjectPage.getString("pzInsKey") );
      ParameterPage params = utils.getNewParameterPage();
      params.putString("savedFromNewAppAPI", "true");
      utils.callActivity(topLevelObjectPage, "pzProcessObjectPostSaveForAE", params);
      // Fails if the activity sets bError, leaves messages on the page, or leaves severity 30;
      // only a clean run goes on to commit.
      boolean saveSuccessful = !params.getAsBoolean("bError") && !topLevelObjectPage.hasMessages() && stepStatus.getWorstSeverity() != 30;
      success = saveSuccessful && doAttemptCommit();
    } catch (Exception e) {
        oLog.error("Error during post processing of objects", e);
        success =  false;
    }

    objectPage.replace(topLevelObjectPage);
    topLevelObjectPage.removeFromClipboard();

    return success;
  }

  /**
   * Error handling method which explains failure reason with error code and cumulative error description.
   * @param objectPage object that throws an error
   */
  void handleError(ClipboardPage objectPage)
  {
    // The label comes from the last milestone's message key prefix with -Error appended, for
    // example prefix X gives the rule message X-Error.
    String lastMileStoneMsgPrefix = pyApplicationGenerator.getString(".pyMilestones(<last>).pyErrorMessageKeyPrefix");
    ClipboardPage pyError = pyApplicationGenerator.getPage(".pyError");
    String ruleMessageText = pegaAPI.getRuleMessage(StringUtils.crossScriptingFilter(lastMileStoneMsgPrefix) + "-Error");

    pyError.putString("pyLabel", ruleMessageText);
    StringBuilder errorMsg = StringBuilderFactory.acquire();
    errorMsg.append("!!! ").append(ruleMessageText).append("[");

    if (objectPage != null)
    {
      // Lets save the list of pyPageMessages in .pyError.pxResults page list which is more handy than saving pageObject itself.
      ParameterPage params = utils.getNewParameterPage();
      params.putParamValue("pageName", objectPage.getReference());

      // Copies the page's messages into .pyError.pxResults, which the loop below appends to the
      // summary.
      utils.callActivity(pyError, "pzPageMessagesToPageList", params);

      // Lets save pzInsKey in .pyError.pxInsName so that developer will know whose pxResults they need to look at.
      try
      {
        pyError.putString(".pxInsName", database.getHandle(objectPage));
      }
      catch (PRRuntimeException e)
      {
        oLog.error("Failed to get handle for object in handleError", e);
      }

      errorMsg.append("[pzInsKey : ").append(pyError.getString(".pxInsName")).append("]");
    }

    ClipboardProperty errorResults = pyError.getProperty("pxResults");

    // Clipboard lists are 1-based, so indexes run from 1 to size inclusive.
    for (int i = 1; i <= errorResults.size(); i++)
    {
      ClipboardPage errorResult = errorResults.getPageValue(i);
      errorMsg.append(" [").append(errorResult.getString("pyLabel")).append(":").append(errorResult.getString("pyDescription")).append("] ");
    }

    String msg = errorMsg.toString();
    oLog.error(msg);
    pyApplicationGenerator.putString("pyTransientText", msg);
    // Released only after toString; the builder must not be used past this point.
    StringBuilderFactory.release(errorMsg);
    stepStatus.set(30, ruleMessageText, "");
  }

  /**
   * Used in the event of unexpected error to rollback all pending changes in the database
   */
  public void doRollback()
  {
    try
    {
      database.rollback();
    }
    catch (PRException pre)
    {
      oLog.error("Failure during rollback", pre);
    }
  }

  /**
   * Used to rollback the application, e.g. on an error condition
   */
  public void deleteObjects()
  {
    // The failure is saved and the status cleared first, otherwise every deleteObject call below
    // would see severity 30 and roll back; the saved failure is set again at the end.
    String failMessage = stepStatus.getWorstMessage();
    stepStatus.clear();

    for (int i = 1; i <= committedItems.size(); i++)
    {
      String insKey = committedItems.getStringValue(i);
      ClipboardPage existingObject = mapOfExistingNonVersionedRules.get(insKey);

      // Existing non-versioned records are rewritten from their snapshot and committed one at a
      // time instead of deleted; a failure is logged and the loop moves on.
      if (existingObject != null)
      {
        try
        {
          logMessage("Restoring : " + insKey + " to original state");
          database.save(existingObject, false, false);
          database.commit();
        }
        catch (PRRuntimeException e)
        {
          oLog.error("Failed to restore non-versioned object", e);
        }

        continue;
      }

      logMessage("Attempting to delete object: " + insKey);
      // deleteObject ignores a null page, so a record that cannot be opened is skipped.
      deleteObject(utils.getRecordMgmtUtils().attemptOpenRecord(insKey));
    }

    stepStatus.set(30, failMessage, "");
  }

  /**
   * Deletes a previously saved object instance.
   * @param aObjectPage An object previously saved
   */
  void deleteObject(ClipboardPage aObjectPage)
  {
    if (aObjectPage == null)
    {
      return;
    }

    try
    {
      ParameterPage params = utils.getNewParameterPage();
      params.putString("memo", "Rolling back application generation");
      params.putString("bSkipEventCreation", "true");

      utils.callActivity(aObjectPage, "Delete", params);
    }
    catch (Exception e)
    {
      oLog.error("Error in deleteObject", e);
      doRollback();
    }

    // Severity 30 after the Delete activity means the delete failed: pending changes are rolled
    // back and the status cleared so the next item starts clean.
    if (stepStatus.getWorstSeverity() == 30)
    {
      String msg = "Failed to delete object: " + stepStatus.getWorstMessage();
      oLog.error(msg);
      stepStatus.clear();
      doRollback();
      return;
    }

    try
    {
      database.commit();
    }
    catch (PRRuntimeException de)
    {
      oLog.error("Error when committing deletion", de);
    }
  }

  /**
   * Creates and sends a log message indicating milestone in generation has been reached.
   */
  void logCommitMessage()
  {
    if (!verboseModeEnabled)
    {
      return;
    }

    String sMessagePrefix = pyApplicationGenerator.getString(".pyMilestones(<last>).pyErrorMessageKeyPrefix");
    String ruleMessageText = pegaAPI.getRuleMessage(StringUtils.crossScriptingFilter(sMessagePrefix + "-Desc"));
    logMessage("+++ Performing commit in Milestone: " + ruleMessageText);
  }

  /**
   * Returns true if the given class required a basic objSave or a standard save with basic save parameters
   * @param objClass The class to check
   */
  boolean doesClassRequireBasicSave(String objClass)
  {
    // A switch on a null String throws NullPointerException, so pxObjClass must be set.
    switch (objClass)
    {
      case "Rule-Obj-Class":
      case "Rule-Obj-WorkParties":
      case "Data-Admin-Organization":
      case "Data-Admin-OrgDivision":
      case "Data-Admin-OrgUnit":
      case "Data-Admin-Operator-ID":
      case "Data-Admin-WorkGroup":
      case "Data-Admin-WorkBasket":
      case "Data-Rule-AppMetadata":
      case "Data-Tag-RelevantRecord":
      case "Rule-Access-Role-Name":
      case "Rule-Access-Role-Obj":
      case "Rule-Access-Deny-Obj":
        return true;
      default:
        return false;
    }
  }

  /**
   * Returns true if the given object requires a top-level clipboard page for save
   * @param objClass The class of the object to check
   * @return true if the object requires a top-level page
   */
  boolean doesObjectRequireTopLevelPageForSave(String objClass)
  {
    return "Rule-Application".equals(objClass);
  }

  void movePendingToCommitted()
  {
    ClipboardProperty pendingItems = queues.checkQueuedItems();

    if (pendingItems == null)
    {
      return;
    }

    for (ClipboardProperty pendingItem : pendingItems)
    {
      utils.prependToStringListIfUnique(committedItems, pendingItem.getStringValue());
    }

    // The pending list is removed after copying so the same keys are not moved again.
    pendingItems.removeFromClipboard();
  }

  void setCreateUpdateInformation(ClipboardPage aObjectPage)
  {
    String objClass = aObjectPage.getString("pxObjClass");

    // These two classes are saved without stamped create and update fields.
    if ("Data-Tag-RelevantRecord".equals(objClass) || "Data-Rule-AppMetadata".equals(objClass))
    {
      return;
    }

    ClipboardPage pxRequestor = pegaAPI.findPage("pxRequestor");
    String pyUserIdentifier = pxRequestor.getString(".pyUserIdentifier");
    // An empty requestor identifier or name falls back to a fixed administrator identity.
    pyUserIdentifier = "".equals(pyUserIdentifier) ? "Administrator@platform.example" : pyUserIdentifier;

    String pyUserName = pxRequestor.getString(".pyUserName");
    pyUserName = "".equals(pyUserName) ? "Administrator" : pyUserName;

    String systemID = pegaAPI.findPage("pxProcess").getString(".pxSystemName");

    // One timestamp is used for both create and update fields, so both always match after a basic
    // save.
    String currentTimeUnique = dateTimeUtils.getCurrentTimeStamp();

    aObjectPage.putString(".pxCreateOperator", pyUserIdentifier);
    aObjectPage.putString(".pxCreateOpName", pyUserName);
    aObjectPage.putString(".pxCreateSystemID", systemID);
    aObjectPage.putString(".pxCreateDateTime", currentTimeUnique);
    aObjectPage.putString(".pxUpdateOperator", pyUserIdentifier);
    aObjectPage.putString(".pxUpdateOpName", pyUserName);
    aObjectPage.putString(".pxUpdateSystemID", systemID);
    aObjectPage.putString(".pxUpdateDateTime", currentTimeUnique);
  }
}
