package com.lanritec.platform.presence.sessionconcurrency.operator;

import com.google.inject.Inject;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.StaleRequestorError;
import com.lanritec.pegarules.pub.presence.PresenceQueryClause;
import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.concurrent.ConcurrentSessionService;
import com.lanritec.pegarules.session.external.concurrent.ConcurrentSessionSettings;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.presence.PresenceServiceInternal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;

/**
 * ConcurrentSessionService interface and method implementations used for Operator concurrent session management in Business Context
 * This service should be initialized for a user session once after the user has logged in to the application.
 */
public class ConcurrentSessionServiceImpl implements ConcurrentSessionService
{
    private static final String VERSION = ModuleVersion.register("$Id: ConcurrentSessionServiceImpl$");

    private static final LogHelper oLog = new LogHelper(ConcurrentSessionServiceImpl.class);

    /**
     * Set by initialize. Integer.MAX_VALUE stands for unlimited sessions.
     */
    private int mConcurrentSessionsAllowed;

    private PresenceServiceInternal mPresenceService;

    private ConcurrentSessionSettings mSettings;
    
    private PRSessionProviderForModules sessionProvider;
    
    /**
     * Replaces the injected settings, which changes the whitelist used by every later check.
     */
    public void setSettings(ConcurrentSessionSettingsImpl settings) {
        this.mSettings = settings;
    }
    
    @Inject
    public ConcurrentSessionServiceImpl(PresenceServiceInternal aPresenceService, ConcurrentSessionSettings aSettings, PRSessionProviderForModules sessionProvider)
    {
        super();
        this.mPresenceService = aPresenceService;
        this.mSettings = aSettings;
        this.sessionProvider = sessionProvider;
    }
    
    /**
     * Initialize ConcurrentSessionService
     * Initializes the maximum number of concurrent sessions allowed for an operator from the 'pxConcurrentSessions' value
     * [value]none       means, only one session of an operator is allowed
     *        unlimited  means, operator is allowed to have unlimited sessions
     *        [value]    means, operator is allowed to have that many concurrent sessions
     *        
     * @param procesPage: Gets 'pxConcurrentSessions' value from this clipboard page
     */
    @Override
    public void initialize(ClipboardPage procesPage)
    {
        String concurrentSessions = procesPage.getString("pxConcurrentSessions");
       
        // For example, "none" gives 1, "unlimited" gives Integer.MAX_VALUE and "3" gives 3.
        mConcurrentSessionsAllowed = getCountOfConcurrentSessionsAllowed(concurrentSessions);
        oLog.infoForced("ConcurrentSession Service is initialized !!");
    }
    
    /**
     * Determine if Operator with an Active Requestor ID has already Maximum Active Sessions
     * Throws Illegal Argument Exception for Null Requestor ID
     * Return FALSE for Null Presence Record(which means he doesn't have any records in presence table AKA 0 sessions)
     * @param aRequestorId
     * @return
     */
    @Override
    public boolean doesOperatorHavingRequestorHasMaximumActiveSessions(String aRequestorId)
    {
        
        if (StringUtils.isBlank(aRequestorId))
        {
            // A blank id is rejected before any presence or quiesce check.
            throw new IllegalArgumentException("RequestorId is empty or null");
        }
        
        //If maximum Sessions allowed is set to unlimited or Operator Presence is disabled, no more further processing and return false
        if ( skipProcessing())
        {
            return false;
        }
        
        // An empty result means the operator has no presence record, which is treated as zero
        // sessions.
        final Optional<PresenceRecord> presenceRecord = mPresenceService.activeSessionsForAnOperatorUsingRequestorId(aRequestorId);
        if (!presenceRecord.isPresent())
        {
            return false;
        }
        else
        {
            int activeSessionCount = getActiveSessionCount(presenceRecord.get(), aRequestorId);
            // The limit counts as reached at equality. With a limit of 2 and two active sessions
            // this returns true, so another session would exceed it.
            if(activeSessionCount >= mConcurrentSessionsAllowed){
                return true;
            }
            else{
                return false;
            }
        }
            
    }
    
    /**
     * This method checks if an operator with given operatorId has maximum active sessions.
     * If number of active sessions of the operator is >= sessionslimit, returns true
     * 
     * @param aOperatorID
     * @return
     */
    @Override
    public boolean doesOperatorHaveMaximumActiveSessions(String aOperatorID, String aCurrentRequestorID)
    {
        // A blank operator id throws before any skip or whitelist check.
        validateInputs(aOperatorID);
        
        //If maximum Sessions allowed is set to unlimited or Operator Presence is disabled, no more further processing and return false
        if ( skipProcessing())
        {
            return false;
        }
                
        //If the operator is white listed, return false
        if(isWhiteListedOperator(aOperatorID)){ 
            return false;
        }
        
        // A whitelisted operator never gets here. getActiveSessionCount also returns 0 for
        // whitelisted operators.
        Optional<PresenceRecord> presenceRecord = mPresenceService.activeSessionsForAnOperatorUsingOperatorId(aOperatorID); // NOPMD
        // An empty record, or one below the limit, yields false.
        return presenceRecord.filter(r -> getActiveSessionCount(r, aCurrentRequestorID) >= mConcurrentSessionsAllowed).isPresent();  // NOPMD
    }
    
    private void validateInputs(String aOperatorID)
    {
        if (StringUtils.isBlank(aOperatorID))
        {
            throw new IllegalArgumentException("OperatorID is empty or null");
        }
    }

    private List<PresenceQueryClause> formQueryClauseForOperator(String aOperatorID)
    {
        List<PresenceQueryClause> queryClauses = new ArrayList<PresenceQueryClause>();
        // A single equals clause on operatorId, with the remaining arguments passed as they stand.
        PresenceQueryClause operatorClause = PresenceQueryClause.Builder.createEqualsClause('A', "Standard", "operatorId", aOperatorID, false);
        queryClauses.add(operatorClause);
        return queryClauses;
    }

    /**
     * This should be called before any processing starts in the ConcurrentSessionService methods
     * If the Operator Presence is disabled in application or if Max Concurrent Sessions is set as unlimited,
     * the methods below should return appropriate values without further processing
     * @return
     */
    private boolean skipProcessing() {
        // The order is presence disabled, then quiescing, then unlimited. Any of them returning
        // true makes the public checks answer false.
        if(!mPresenceService.isEnabled()){
            oLog.warn("Maximum Concurrent Sessions is not supported as Operator Presence is not enabled");
            return true;
        }
        
        // While the node quiesces the limit is not enforced, and nothing is logged.
        if(sessionProvider.isInQuiesceState()) {
            return true;
        }
        
        //If concurrent session is set to unlimited, skip processing
        if(mConcurrentSessionsAllowed==Integer.MAX_VALUE){       	
            oLog.debug("Skipping the check for maximum concurrent sessions for an operator as maximum concurrent sessions is set to unlimited");
            return true;
        }
        else{
            return false;
        }
        
    }
    
    private int getActiveSessionCount(PresenceRecord aOperatorRecord,String aCurrentRequestorID){
        List<PresenceRecord.Session> sessions = new ArrayList<>();
        // A null record or a whitelisted operator counts as zero sessions.
        if (aOperatorRecord != null && !isWhiteListedOperator(aOperatorRecord.getOperatorId())) {
            sessions = aOperatorRecord.getSessions();
            // Drops, in place, the sessions that ActiveRequestorsPredicate rejects. The predicate
            // receives this service and the current requestor id.
            CollectionUtils.filter(sessions,new ActiveRequestorsPredicate(this,aCurrentRequestorID));                     
            oLog.debug("No.of active sessions in presence for operator %s is %s.", aOperatorRecord.getOperatorId(), sessions.size());
            
        } 
        
        return sessions.size();
    }
    
    /**
     * This method checks if an operator has got whitelisted in the system settings
     * 
     * @param aOperatorId
     * @return
     */
    private boolean isWhiteListedOperator(String aOperatorId){
        List<String> operatorList = mSettings.getWhiteListedOperators();
        for(String operator: operatorList){
            // Matching is exact but case-insensitive. Entries were already trimmed when the
            // setting was parsed.
            if(aOperatorId.equalsIgnoreCase(operator)){
                oLog.debug("Operator is whitelisted using dynamic system settings. OperatorId: %s", aOperatorId);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isRequestorActive(String requestorId)
    {
        if(StringUtils.isBlank(requestorId)) {
            throw new IllegalArgumentException("RequestorId is empty or null");
        }
        
        boolean status = false;
        IPRRequestor aRequestor = sessionProvider.retrieveRequestor(requestorId); 
        // A requestor counts as active exactly when the session provider can still retrieve it.
        if(aRequestor!=null) {
      status = true;         
        }
        return status;        
    }
    
    /**
     * Worked values: "none" gives 1, "UNLIMITED" gives Integer.MAX_VALUE and "5" gives 5. Both "0"
     * and "-2" give Integer.MAX_VALUE through the final clamp. A null or non-numeric value makes
     * parseInt throw NumberFormatException, which also gives Integer.MAX_VALUE.
     */
    protected int getCountOfConcurrentSessionsAllowed(String aConcurrentSessions)
    {
        int maxConcurrentSessionsAllowed = 0;
        if (!StringUtils.isBlank(aConcurrentSessions) && "none".equalsIgnoreCase(aConcurrentSessions))
        {
            maxConcurrentSessionsAllowed = 1;
        }
        else if ("unlimited".equalsIgnoreCase(aConcurrentSessions))
        {
            maxConcurrentSessionsAllowed = Integer.MAX_VALUE;
        }
        else
        {
            try
            {
                maxConcurrentSessionsAllowed = Integer.parseInt(aConcurrentSessions);
            }
            catch (NumberFormatException ex)
            {
                oLog.error("Invalid value given for pyConcurrentSessions: %s. So, allowing UNLIMITED sessions.", aConcurrentSessions);
                maxConcurrentSessionsAllowed = Integer.MAX_VALUE;
            }
        }

        // Zero and negative counts are treated as unlimited rather than blocking every session.
        maxConcurrentSessionsAllowed = maxConcurrentSessionsAllowed > 0 ? maxConcurrentSessionsAllowed : Integer.MAX_VALUE;
        oLog.debug("Maximum Concurrent sessions allowed for an operator is: %s", String.valueOf(maxConcurrentSessionsAllowed));
        return maxConcurrentSessionsAllowed;
    }

    @Override
    public boolean isBrowserDisconnected(String requestorId)
    {
        // The skip check runs before the id validation. While skipping applies, a blank id returns
        // false instead of throwing.
        if(skipProcessing()) {
            return false;
        }
        if(StringUtils.isBlank(requestorId)) {
            throw new IllegalArgumentException("RequestorId is empty or null");
        }
        boolean status = false;
        IPRRequestor aRequestor = sessionProvider.retrieveRequestor(requestorId); 
        try
        {
            // Only BROWSER-type requestors can be reported as disconnected. A missing requestor
            // reports false.
            if((aRequestor!=null) && aRequestor.getTypeName().equalsIgnoreCase("BROWSER") 
                    && aRequestor.isBrowserDisconnected()) {
               status = true;          
            }
        }
        catch (StaleRequestorError sre)
        {
            // A stale requestor is reported as not disconnected.
            oLog.trace("Requestor is stale ", sre);
        }
        return status;
    }

  }
