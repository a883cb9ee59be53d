/*
 * Keeps a cluster-wide count of active browser requestors in a distributed atomic counter and
 * decides whether logins or static-content requests must be blocked once a configured maximum is
 * reached. initialize must run first: it enables the service only under JUnit or cloud mode and
 * only with a positive maximum setting, and until then the query methods return 0 or false. Count
 * changes come through updateSessionCount, usually from the injected listener that initialize may
 * subscribe to presence state-change events. The check methods compare the counter with
 * mMaxActiveSessions, and onExceedMaxSessions alerts and throws when blocking is configured.
 */
package com.lanritec.platform.presence.sessionconcurrency.system;

import com.google.inject.Inject;
import com.lanritec.bushe.event.EventBus;
import com.lanritec.pegarules.priv.AlertEvent;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.SystemInformation;
import com.lanritec.pegarules.priv.session.concurrent.MaximumSessionsReachedException;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.presence.PresenceException;
import com.lanritec.pegarules.pub.presence.PresenceQueryClause;
import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.pegarules.pub.presence.PresenceStandardAttributes;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.concurrent.ConcurrentBrowserRequestorsService;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.pegarules.session.external.presence.PresenceServiceInternal;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounter;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounterController;
import com.lanritec.platform.presence.PresenceRecordInternal;
import com.lanritec.platform.presence.PresenceSettings;
import com.lanritec.platform.presence.daemon.PresenceSessionStateChangeEvent;

import java.util.ArrayList;
import java.util.List;

public class ConcurrentBrowserRequestorsServiceImpl implements ConcurrentBrowserRequestorsService {

  private static final String SERVICE_IS_NOT_INITIALIZED = "Concureent HTTP Session service is not initialized";
  private static final String VERSION = ModuleVersion.register("$Id: ConcurrentBrowserRequestorsServiceImpl.java 205507 2016-07-27 11:31:42Z devuser $");
  private static final LogHelper oLog = new LogHelper(ConcurrentBrowserRequestorsServiceImpl.class);

  /**
   * Set to true only at the end of a successful initialize; it guards every use of
   * mSessionCounter, which stays null until then.
   */
  private boolean mIsinitialized = false;

  /**
   * Starts at -1, and every check skips the limit while it is -1; initialize overwrites it with
   * the setting.
   */
  private long mMaxActiveSessions = -1;
  private DistributedAtomicCounter mSessionCounter;
  private PresenceServiceInternal mPresenceService;
  private String mBlockedMessageContent;
  /**
   * The listener instance injected here is the one later subscribed and unsubscribed, because
   * getEventListener returns this same field.
   */
  private ConcurrentBrowserRequestorStateChangeListener mListener;
  private DistributedAtomicCounterController atomicCounterController;
  private PRSessionProviderForModules sessionProvider;
  private SystemInformation systemInfo;
  private PresenceSettings presenceSettings;

  @Inject
  public ConcurrentBrowserRequestorsServiceImpl(DistributedAtomicCounterController atomicCounterController,
          PRSessionProviderForModules sessionProvider, SystemInformation systemInfo,
          ConcurrentBrowserRequestorStateChangeListener aListener, PresenceSettings presenceSettings) {
    this.atomicCounterController = atomicCounterController;
    this.sessionProvider = sessionProvider;
    this.systemInfo = systemInfo;
    mListener = aListener;
    this.presenceSettings = presenceSettings;
  }
  
  public void initialize(PresenceServiceInternal aPresenceService, boolean aShouldSubscribeForEvents) {

    // Outside JUnit and cloud mode this returns at once, leaving mIsinitialized false on a first
    // call, so the service neither counts nor blocks.
    if (shouldBlockInitializationOfService()) {
      return;
    }

    mMaxActiveSessions = getMaxActiveSessionsSettingValue();

    // A setting of 0 or less turns the feature off: the service stays uninitialized and nothing is
    // counted or blocked.
    if (mMaxActiveSessions <= 0) {
      mIsinitialized = false;
      return;
    }

    mPresenceService = aPresenceService;
    mSessionCounter = getDistributedAtomicCounter();

    // When this is false, the counter only moves through direct calls to updateSessionCount.
    if (aShouldSubscribeForEvents) {
      mListener = getEventListener();
      EventBus.subscribe(PresenceSessionStateChangeEvent.class, mListener);
    }

    // Built after mMaxActiveSessions is set, so the message shows the actual limit.
    mBlockedMessageContent = constructBlockedMessage();
    mIsinitialized = true;
  }

  public void destroy() {
    // Only an initialized service can have subscribed the listener.
    if (mIsinitialized) {
      EventBus.unsubscribe(PresenceSessionStateChangeEvent.class, mListener);
    }
  }
  
  public boolean shouldBlockInitializationOfService(){
    return !(systemInfo.isJunitMode() || isPegaCloud());
  }
  
  private ConcurrentBrowserRequestorStateChangeListener getEventListener(){
    return mListener;
  }
  
  public DistributedAtomicCounter getDistributedAtomicCounter(){
    return atomicCounterController.getOrCreateCounter("concurrentActiveRequestors", 0l);
  }

  boolean isPegaCloud() {
    return systemInfo.isPegaCloud();
  }
  
  boolean isMultiTenant() {
    return systemInfo.isMT();
  }

  public int getMaxActiveSessionsSettingValue() {
    return presenceSettings.getMaxActiveSessionsAllowed();
  }

  public long getSessionCount() {
    if (!mIsinitialized) {
      oLog.debug(SERVICE_IS_NOT_INITIALIZED);
      return 0;
    }
    return mSessionCounter.get();
  }
  
  public boolean shouldBlockRequestForStaticContent(String aRequestorId){

    if (!mIsinitialized) {
      oLog.debug(SERVICE_IS_NOT_INITIALIZED);
      return false;
    }
    
    if("none".equals(aRequestorId)){
      return false;
    }

    boolean isActive = false;
    IPRRequestor aRequestor;

    aRequestor = sessionProvider.retrieveRequestor(aRequestorId);

    if (aRequestor != null) {
      isActive = true;
    }

    boolean shouldBlockRequest = false;
    long sessionCount = getSessionCount();

    // The short circuit on isActive means aRequestor is dereferenced only when it was found. A
    // requestor that is found, still connected and not timed out is never blocked; an unknown
    // requestor, or one that is disconnected or timed out, is checked against the limit.
    if (!(isActive && !aRequestor.isBrowserDisconnected() && !aRequestor.getAuthentication().hasTimedOut())) {
      if (isRequestorActiveAndrDisconnectedOrTimedOut(isActive, aRequestor)
              || !isActive) {
        // With a limit of 100, a count of 100 blocks an unknown requestor and a count of 99 lets
        // it through.
        if ((mMaxActiveSessions != -1l) && (sessionCount >= mMaxActiveSessions)) {
          shouldBlockRequest = true;
        }
      }
    }
    return shouldBlockRequest;
  }
  
  private boolean isRequestorActiveAndrDisconnectedOrTimedOut(boolean isActive, 
          IPRRequestor aRequestor){
    return isActive && (aRequestor.isBrowserDisconnected() || aRequestor.getAuthentication().hasTimedOut());
  }

  public boolean doesReachedMaxAllowedSessions() {
    if (!mIsinitialized) {
      oLog.debug(SERVICE_IS_NOT_INITIALIZED);
      return false;
    }
    boolean hasReachedLimit = false;
    long sessionCount = getSessionCount();
    // Uses the same threshold as the static-content check but ignores any requestor, so a count
    // equal to the limit already counts as reached.
    if ((mMaxActiveSessions != -1l) && (sessionCount >= mMaxActiveSessions)) {
      oLog.debug("Current Distributed Active Reqeustor Session Count %s", new Object[]{String.valueOf(sessionCount)});
      // Diagnostic Information should be printed if not in MT mode.
      // Information should be printed only if the logger is set to INFO.
      if (oLog.isInfoEnabled()) {
        printPresenceInformationForDiagnosticPurpose();
      }
      hasReachedLimit = true;
    }

    return hasReachedLimit;

  }
  
  public void printPresenceInformationForDiagnosticPurpose() {
    boolean isMT = isMultiTenant();

    IPRThread thread = (IPRThread)ThreadContainer.get();
    // Diagnostics run only outside multi-tenant mode and only when the current thread has a thread
    // context.
    if (!isMT && thread != null) {
      List<PresenceQueryClause> clauses = new ArrayList<>();
      String query = "A";
      // The query string uses the same letter as this clause's label, so the query consists of
      // this one equals clause on the operator id attribute.
      PresenceQueryClause clause1 =
              PresenceQueryClause.Builder.createEqualsClause('A', "Standard", PresenceStandardAttributes.OPERATOR_ID.getName(), "''", true);

      clauses.add(clause1);
      List<PresenceRecord> resultList = null;
      try {
        resultList = mPresenceService.queryPresence(query, clauses, "Standard");
      }
      catch (PresenceException e) {
        oLog.warnForced("Failed to fetch presence information for query %s", new Object[] {query, e});
      }
      if (null != resultList) {
        iterateAndPrinttheInfo(resultList);
      }
    }
    else {
      return;
    }
  }

  private void iterateAndPrinttheInfo(List<PresenceRecord> resultList) {
    for (PresenceRecord record : resultList) {
      // The cast requires every returned record to be a PresenceRecordInternal; a null session
      // list is reported instead of iterated.
      List<PresenceRecord.Session> aSessionList = ((PresenceRecordInternal)record).getSessions();
      String operatorId = record.getOperatorId();
      oLog.info("Presence Record Diagnostic Info starts here for operatorID %s", new Object[] {operatorId});
      oLog.info("toString() of PresenceRecord %s ", new Object[] { record });
      if (null != aSessionList) {
        for (PresenceRecord.Session aSession : aSessionList) {
          oLog.info("SessionInfo %s", new Object[] {aSession});
        }
      }
      else {
        oLog.info("Empty Sessions encountered in presence record for operator %s", new Object[] {record});
      }
      oLog.info("Presence Record Diagnostic Info ends here for operatorID %s", new Object[] {operatorId});
    }
  }

  @Override
  public long updateSessionCount(long aValue) {
    if (!mIsinitialized) {
      oLog.debug(SERVICE_IS_NOT_INITIALIZED);
      return 0;
    }
    // The counter is shared, so the returned total also includes updates made by other callers.
    long sessionCount = mSessionCounter.addAndGet(aValue);

    if(oLog.isDebugEnabled()){
      oLog.debug(new Exception(),"Browser active session count is added by [%s] and updated to [%s]",new Object[]{aValue,sessionCount});
    }
    
    // A negative total is raised back by the part of this update that went below zero, keeping
    // other nodes' concurrent updates, but the caller still receives the negative sum.
    if (sessionCount < 0) {
      if(oLog.isDebugEnabled()){
        oLog.debug(new Exception(),"Session counter cannot be in -ve values. [%s]. Resetting the counter to 0",new Object[]{sessionCount});
      }
      // For example, a total of 2 and an update of -5 give -3; min(3, 5) = 3 is added back, the
      // counter returns to 0, and -3 is returned. When aValue is positive but others pushed the
      // total below zero, max(0, -aValue) is 0 and nothing is added.
      mSessionCounter.addAndGet(Math.min(-sessionCount, Math.max(0L, -aValue)));
    }
    
    // Only an increase that takes the total strictly above the limit raises an alert; a total
    // equal to the limit, or any decrease, does not.
    if(aValue>0 && sessionCount > mMaxActiveSessions){
      triggerAlert(sessionCount);
    }
    
    return sessionCount;
  }
  
  public boolean isInitialized(){
    return mIsinitialized;
  }

  private String constructBlockedMessage() {
    return "You are unable to log on because the maximum number of user logins ("
            + mMaxActiveSessions + ") has been reached. Please try again later.";
  }

  /**
   * Null until initialize completes successfully.
   */
  public String getBlockedMessage() {
    return mBlockedMessageContent;
  }

  private boolean shouldBlockRequest(){
    return presenceSettings.shouldBlockRequest();
  }
  
  /**
   * Does not check the count itself; the alert reports the current count plus one for the session
   * being refused. When the setting says not to block, the method does nothing.
   */
  public void onExceedMaxSessions() throws MaximumSessionsReachedException {
    if (shouldBlockRequest()) {
      triggerAlert(getSessionCount() + 1);
      oLog.debug("Blocking session as max allowable active requestor count in the cluster has reached the limit ");
      throw new MaximumSessionsReachedException(getBlockedMessage());
    }
  }

  private void triggerAlert(long aSessionCount){
    if(oLog.isDebugEnabled()){
      oLog.debug(new Exception(),"Maximum active sessions limit reached. Warning alert is generated", new Object[0]);
    }
    // The alert carries the observed count together with the configured limit.
    AlertEvent alertEvent = AlertEvent.newPerformanceAlert("PEGA0097", 
                                      "Max allowable active requestor count in the cluster has reached the limit", aSessionCount, mMaxActiveSessions);
    AlertEvent.AlertLogEvent alertLogEvent = alertEvent.withoutRequestor("","","");
    alertLogEvent.log(oLog);
  }

}
