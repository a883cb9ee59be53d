/*
 * Exposes operator presence: it stores per-operator attributes, answers presence queries, counts
 * and looks up sessions, and marks the current requestor as disconnected. It does this by checking
 * the presence settings and passing the work to an injected data grid, data processor, query
 * engine and lifecycle event manager. start() must run first: it initializes the grid and the
 * concurrent-browser service and subscribes the listeners on the EventBus, and stop() undoes those
 * steps only if start() completed. Most public operations check isEnabled() first, and operator
 * ids are lowercased so that lookups are case-insensitive.
 */
package com.lanritec.platform.presence;

import com.google.inject.Inject;
import com.lanritec.apache.commons.lang.StringUtils;
import com.lanritec.bushe.event.EventBus;
import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.presence.PresenceRuntimeException;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.presence.PresenceException;
import com.lanritec.pegarules.pub.presence.PresenceQueryClause;
import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.pegarules.session.external.concurrent.ConcurrentBrowserRequestorsService;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.pegarules.session.external.presence.PresenceServiceInternal;
import com.lanritec.pegarules.session.external.requestor.RequestorLifeCycleEvent;
import com.lanritec.platform.presence.daemon.PresenceSessionStateTracker;
import com.lanritec.platform.presence.listener.NodeLifeCycleEventListener;
import com.lanritec.platform.presence.listener.PresenceBlacklistOperatorsEventListener;
import com.lanritec.platform.presence.listener.PresencePublishEvent;
import com.lanritec.platform.presence.listener.PresencePublishEventListener;
import com.lanritec.platform.presence.listener.PresenceStandardLifeCycleListener;
import com.lanritec.platform.presence.query.IPresenceQueryEngine;
import com.lanritec.platform.presence.query.PresenceQueryTokenizer;
import com.lanritec.platform.presence.query.PresenceQueryValidator;
import com.lanritec.platform.presence.sessionconcurrency.system.ConcurrentBrowserRequestorsServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;

public class PresenceServiceImpl implements PresenceServiceInternal {
	/**
	 * Registered with ModuleVersion once, when the class loads; the return value is only kept in
	 * this constant.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: PresenceServiceImpl.java 207693 2016-08-11 23:17:59Z jdoe $");

    static final LogHelper oLog = new LogHelper(PresenceServiceImpl.class);
    /**
     * Set to true only at the end of a successful start(); stop() uses it to decide whether there
     * is anything to unsubscribe or destroy.
     */
    private boolean mIsStarted = false;
    private PresenceDataGrid mDataGrid;
    private Boolean mIsEnabled = null;
    private PresenceDataProcessor mDataProcessor;
    private IPresenceQueryEngine mQueryEngine;
    private PresenceStandardLifeCycleListener mStandardLifeCylceListener;
    private PresencePublishEventListener mPresencePublishEventListener;
    private PresenceSessionStateTracker mPresenceSessionStateTracker;
    private PresenceLifeCycleEventManager mPresenceLifeCycleEventManager;
    private PresenceBlacklistOperatorsEventListener mPresenceBlacklistOperatorsEventListener;
    private NodeLifeCycleEventListener mNodeLifeCycleEventListener;
    private ConcurrentBrowserRequestorsService mConcurrentBrowserRequestorsService;
    private PresenceSettings presenceSettings;

    /**
     * Guice supplies every collaborator; the constructor only stores them, and no wiring or
     * subscription happens until start() is called.
     */
    @Inject
	public PresenceServiceImpl(PresenceDataGrid aDataGrid, PresenceDataProcessor aDataProcessor,
			PresenceLifeCycleEventManager aPresenceLifeCycleEventManager,
			ConcurrentBrowserRequestorsService aConcurrentBrowserRequestorsService, IPresenceQueryEngine aQueryEngine,
			PresenceStandardLifeCycleListener aStandardLifeCylceListener,
			PresencePublishEventListener aPresencePublishEventListener,
			NodeLifeCycleEventListener aNodeLifeCycleEventListener,
			PresenceSessionStateTracker aPresenceSessionStateTracker, PresenceSettings presenceSettings) {
		mDataGrid = aDataGrid;
		mDataProcessor = aDataProcessor;
		mPresenceLifeCycleEventManager = aPresenceLifeCycleEventManager;
		mConcurrentBrowserRequestorsService = aConcurrentBrowserRequestorsService;
		mQueryEngine = aQueryEngine;
		mStandardLifeCylceListener = aStandardLifeCylceListener;
		mPresencePublishEventListener = aPresencePublishEventListener;
		mNodeLifeCycleEventListener = aNodeLifeCycleEventListener;
		mPresenceSessionStateTracker = aPresenceSessionStateTracker;
		this.presenceSettings = presenceSettings;
	}

    public void start() {
        // When presence is disabled, start() returns before touching the grid or EventBus, so
        // mIsStarted stays false and a later stop() does nothing.
        if (!isEnabled()) {
            oLog.debug("Presence Service is Disabled. To enable it use prconfig setting " + "operatorpresence/enabled"
                    + "=true. It needs a server restart");
            return;
        }

        // The grid is initialized before the concurrent-browser service and the listeners, so
        // events that reach the listeners find the grid ready. The cast on the next line requires
        // the injected service to be a ConcurrentBrowserRequestorsServiceImpl.
        mDataGrid.initialize();
        ((ConcurrentBrowserRequestorsServiceImpl) mConcurrentBrowserRequestorsService).initialize(this, true);
		EventBus.subscribe(RequestorLifeCycleEvent.class, mStandardLifeCylceListener);
		EventBus.subscribe(PresencePublishEvent.class, mPresencePublishEventListener);
		EventBus.subscribe(NodeLifeCycleEvent.class, mNodeLifeCycleEventListener);

        // The listener for the blacklisted-operators setting is created and registered only
        // outside a multi-tenant environment; in a multi-tenant setup the field stays null.
        if (!PREngineProvider.getData().isMultiTenantEnvironment()) {
            mPresenceBlacklistOperatorsEventListener = new PresenceBlacklistOperatorsEventListener();
            PREngineProvider.getExec().getSystemSettings().subscribeForSettingChange("Pega-Engine",
                    "operatorpresence/blacklisted/operators", mPresenceBlacklistOperatorsEventListener);
        }

        // This is set last, so if any earlier step throws, the service is not reported as started.
        mIsStarted = true;
    }

    public boolean setAttributes(final String aOperatorId, final String aCustomCategoryName, final Map<String, String> aCustomAttributeNameAndValues,
            final Map<String, String> aStandardAttributeNameAndValues)
        throws PresenceException {
        validatePresenceAvailability();
        // Unlike the clipboard overload, this one lowercases the operator id without trimming it
        // and does not check it for blank.
        return mDataProcessor.setAttributes(aOperatorId.toLowerCase(), aCustomCategoryName, aCustomAttributeNameAndValues,
                                            aStandardAttributeNameAndValues, true);
    }

    /**
     * Sets the custom attributes held in the given clipboard page for the operator.
     *
     * @throws PresenceException if the operator id is blank or the page is null
     */
    public boolean setAttributes(final String aOperatorId, final ClipboardPage aCustomAttributesClipboardPage) throws PresenceException {
        validatePresenceAvailability();
        if (StringUtils.isBlank(aOperatorId) || null == aCustomAttributesClipboardPage) {
            throw new PresenceException("Invalid inputs. OperatorId is blank || clipboard page is null");
        }

        // The guard avoids building the page XML unless trace logging is on. The new Exception()
        // passed along lets the trace entry carry the caller's stack.
        if (oLog.isTraceEnabled()) {
            oLog.trace(new Exception(), "Setting custom attributes for operator: %s, customAtrributePage: %s", aOperatorId,
                       aCustomAttributesClipboardPage.getXML());
        }

        // Trimming and lowercasing make " Bob " and "bob" address the same operator entry.
        return getDataProcessor().setAttributes(aOperatorId.trim().toLowerCase(), aCustomAttributesClipboardPage);
    }

    @Override
    public List<PresenceRecord> queryPresence(final String aQueryString, final List<PresenceQueryClause> aQueryClauses, final String aCategoryToReturn)
        throws PresenceException {
        validatePresenceAvailability();

        // A null clause list is replaced by an empty one, so validation and the query engine
        // always get a non-null list.
        List<PresenceQueryClause> queryClauses = aQueryClauses == null ? new ArrayList<PresenceQueryClause>() : aQueryClauses;

        // Inputs are checked in a fixed order: first the raw arguments, then the tokenized
        // expression against the clauses, and only then is the engine called.
        validateQueryInputs(aQueryString, queryClauses, aCategoryToReturn);
        List<String> tokens = PresenceQueryTokenizer.tokenizeExpression(aQueryString);
        validateQueryClausesWithTokens(queryClauses, tokens);

        if (oLog.isDebugEnabled()) {
            oLog.debug("Expression %s after tokenizing %s", aQueryString, tokens);
        }
        return mQueryEngine.queryPresence(tokens, queryClauses, aCategoryToReturn);
    }

    // This function is to ensure correctness of tokens and presence query
    // clauses.
    private void validateQueryClausesWithTokens(final List<PresenceQueryClause> aQueryClauses, final List<String> tokens) throws PresenceException {
        // Only tokens that PresenceQueryValidator classifies as VAR are checked. Each must equal
        // the string form of some clause's identifier. If a VAR token "3" appears but the clauses
        // carry only identifiers 1 and 2, the method throws PresenceRuntimeException.
        String lQueryClause;
        boolean hasFound;
        for (String token : tokens) {
            lQueryClause = token;
            if ((PresenceQueryValidator.getInstance().classifyToken(lQueryClause)).equals(PresenceQueryValidator.Token.VAR)) {
                hasFound = false;
                for (PresenceQueryClause clause : aQueryClauses) {
                    if (lQueryClause.equals(String.valueOf(clause.getQueryClauseIdentifier()))) {
                        hasFound = true;
                        break;
                    }
                }
                if (!hasFound) {
                    throw new PresenceRuntimeException("Query Clause doesn't exist for Clause Identifier: " + token);
                }
            }
        }
    }

    private void validateQueryInputs(final String aQueryString, final List<PresenceQueryClause> aQueryClauses, final String aCategoryToReturn)
        throws PresenceException {
        // All three checks throw PresenceRuntimeException rather than the declared
        // PresenceException.
        if (StringUtils.isBlank(aCategoryToReturn)) {
            throw new PresenceRuntimeException("categoryToReturn cannot be null or empty");
        }

        // The query string and the clauses must be given together. A non-empty string with no
        // clauses is rejected here, clauses with an empty string are rejected below, and an empty
        // string with an empty list passes.
        if (!StringUtils.isEmpty(aQueryString) && CollectionUtils.isEmpty(aQueryClauses)) {
            throw new PresenceRuntimeException("You should have query clauses.");
        }

        if (null != aQueryClauses && !aQueryClauses.isEmpty() && StringUtils.isEmpty(aQueryString)) {
            throw new PresenceRuntimeException("You should have query string.");
        }

    }

    public PresenceDataProcessor getDataStore() {
        return mDataProcessor;
    }

    public PresenceSessionStateTracker getPresenceTracker() {
        return mPresenceSessionStateTracker;
    }

    public PresenceLifeCycleEventManager getPresenceLifeCycleEventManager() {
        return mPresenceLifeCycleEventManager;
    }

    public void stop() {

        // Nothing is unsubscribed or destroyed unless start() reached its end.
        if (mIsStarted) {
            EventBus.unsubscribe(RequestorLifeCycleEvent.class, mStandardLifeCylceListener);
            EventBus.unsubscribe(PresencePublishEvent.class, mPresencePublishEventListener);
            EventBus.unsubscribe(NodeLifeCycleEvent.class, mNodeLifeCycleEventListener);
            ((ConcurrentBrowserRequestorsServiceImpl) mConcurrentBrowserRequestorsService).destroy();
        }
    }

    /**
     * @see com.lanritec.pegarules.session.external.presence.PresenceServiceInternal#isEnabled()
     */
    @Override
    public boolean isEnabled() {
    	// The setting is read on each call. Because start() runs only once, turning the setting on
    	// later does not subscribe the listeners until a restart, as the log text says.
    	return presenceSettings.isPresenceEnabled();
    }


    /**
     * @return the mIsStarted
     */
    public boolean isStarted() {
        return mIsStarted;
    }

    public PresenceRecord getPresenceRecordByRequestorId(String requestorId) {
        PresenceRecord presenceRecord = null;
        // The single requestor id is wrapped in a one-element list so the grid's batch lookup can
        // be reused.
        List<String> operatorsIds = Arrays.asList(requestorId);
        List<PresenceRecord> operatorRecords = (List<PresenceRecord>) mDataGrid.getPresenceRecordsByRequestorIds(operatorsIds);
        // Zero matches gives null, exactly one gives that record, and two or more throws, because
        // a requestor must map to at most one presence record.
        switch (operatorRecords.size()) {
        case 0:
            // presence record is not available for the given session
            oLog.debug("No presence record found for given requestor. Requestor Id:%s", requestorId);
            break;
        case 1:
        	 presenceRecord = operatorRecords.get(0);
            // presence record found for given session
            break;
        default:
            // More than one presence record is found for given session
            throw new PresenceRuntimeException("More than one presence record found for given requestor. RequestorId Id: " + requestorId
                    + ", No of records found: " + operatorRecords.size());
        }

        return presenceRecord;
    }

    private void validatePresenceAvailability() throws PresenceException {
        if (!isEnabled()) {
            throw new PresenceException("Presence Service is Disabled. To enable it use prconfig setting "
                    + "operatorpresence/enabled" + "=true. It needs a server restart");
        }
    }

    /**
     * Marks the presence session of the current requestor as disconnected,
     * unless its authentication has timed out.
     */
    public void setCurrentRequestorStateAsDisconnected() {
        // Unlike the query and attribute methods, this one returns quietly when presence is
        // disabled instead of throwing.
        if (!isEnabled()) {
            oLog.debug("Skipping update of presence state of requestor to disconnected , as Presence Service is disabled");
            return;
        }
        // The requestor comes from the thread context, so this must be called on a thread that has
        // a PRThread; otherwise PRRuntimeException is thrown.
        PRThread currentThread = ThreadContainer.get();
        if (null != currentThread) {
            String currentReqID = currentThread.getRequestor().getId();

            IAuthentication auth = ((IPRRequestor) currentThread.getRequestor()).getAuthentication();
            // A session whose authentication has timed out is left as it is and is not marked as
            // disconnected.
            if (!auth.isTimedOut(false)) {
                mPresenceLifeCycleEventManager.updateSessiontoDisconnected(currentReqID);
            }
        } else {
            throw new PRRuntimeException("Current thread is null.");
        }
    }

    /**
     * Counts the sessions of the presence records on the given node that are
     * still active on that node.
     */
    public long getActiveSessionCount(String aNodeId) {
        // This does not check isEnabled(); it reads the grid directly.
        List<PresenceRecord> recordsList = mDataGrid.getPresenceRecordsByNodeId(aNodeId);
        long activeSessionCount = 0;
        for (PresenceRecord presenceRecord : recordsList) {
            List<PresenceRecord.Session> aSession = ((PresenceRecordInternal) presenceRecord).getSessions();
            if (null != aSession) {
                // CollectionUtils.filter removes, in place, the sessions that FilterActiveSession
                // rejects from the list returned by getSessions. If a record has 3 sessions and 2
                // pass the filter for this node, 2 is added to the count.
                CollectionUtils.filter(aSession, new FilterActiveSession(this, aNodeId));
                activeSessionCount += aSession.size();
            }
        }
        return activeSessionCount;
    }

    
    public PresenceRecord getPresenceRecord(final String operatorId, String customCategory) throws PresenceException {
        validatePresenceAvailability();
        // The tenant hash comes from the current requestor, so this overload needs a thread
        // context. It passes the operator id to the grid without lowercasing it.
        final PRThread thread = ThreadContainer.get();
        final String tenantHash = ((IPRRequestor) thread.getRequestor()).getTenantIDHash();

        return mDataGrid.getPresenceRecord(operatorId, tenantHash, customCategory);
    }
    
    /**
     * This overload takes an explicit tenant hash and skips the enabled check. A missing record is
     * only logged at debug level and returned as null.
     */
    public PresenceRecord getPresenceRecord(String aOperatorId, String aTenantHash, String aCustomCategory) {
    	PresenceRecord presenceRecord= mDataGrid.getPresenceRecord(aOperatorId, aTenantHash, aCustomCategory);
        if(presenceRecord== null){
			oLog.debug("No presence record found for given OperatorId Id:%s & tenantHash:%s", aOperatorId,
					aTenantHash);
        }
		return presenceRecord;
    }
    
    @Override
    public Optional<PresenceRecord> activeSessionsForAnOperatorUsingRequestorId(String requestorId){
    	return 	mDataGrid.activeSessionsForAnOperatorUsingRequestorId(requestorId);
    }
    
    @Override
    public Optional<PresenceRecord> activeSessionsForAnOperatorUsingOperatorId(String operatorId){
    	// The operator id is lowercased and combined with the current requestor's tenant hash, so
    	// a thread context is required.
    	final PRThread thread = ThreadContainer.get();
        final String tenantHash = ((IPRRequestor) thread.getRequestor()).getTenantIDHash();

    	return 	mDataGrid.activeSessionsForAnOperatorUsingOperatorId(operatorId.toLowerCase(), tenantHash);
    }


    public boolean clearCustomAttributes(final String aOperatorId, final String aCustomCategoryName) throws PresenceException {
        validatePresenceAvailability();
        // Both the operator id and the category must be non-blank. Only the id is trimmed and
        // lowercased; the category name is passed on unchanged.
        if (StringUtils.isBlank(aOperatorId) || StringUtils.isBlank(aCustomCategoryName)) {
            throw new PresenceException("Invalid inputs. OperatorId and/or custom category name is blank");
        }

        if (oLog.isTraceEnabled()) {
            oLog.trace(new Exception(), "Clearing custom attributes for operator: %s, custom category: %s", aOperatorId, aCustomCategoryName);
        }

        return getDataProcessor().clearCustomAttributes(aOperatorId.trim().toLowerCase(), aCustomCategoryName);
    }

    public PresenceDataProcessor getDataProcessor() {
        return mDataProcessor;
    }

    public List<PresenceRecord> getAllPresenceRecords(final String customCategory) {

        // Delegates to the grid without checking whether presence is enabled.
        return mDataGrid.getAllPresenceRecords(customCategory);

    }

    /**
     * Defragments the presence sessions held by the data grid.
     */
    public void defragmentPresenceSessions() throws DatabaseException {

        // Delegates to the grid without checking isEnabled(); DatabaseException from the grid is
        // passed on to the caller.
        mDataGrid.defragmentPresenceSessions();

    }

}
