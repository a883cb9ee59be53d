/*
 * Keeps presence data and the in-memory session state tracker in step as requestor sessions are
 * added, activated, updated, reconnected, disconnected and removed. Each call first hands the
 * change to the data processor, and touches the tracker and the requestor's browser-disconnected
 * flag only when the processor reports success. Calls that reconnect, disconnect, update or remove
 * a session hold a striped lock keyed by requestor id, so those steps for one requestor never
 * interleave. Requestors are looked up through the session provider, and a missing or destroyed
 * one makes the call a no-op. Node-level cleanup calls go straight to the data processor.
 */
package com.lanritec.platform.presence;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Striped;
import com.google.inject.Inject;
import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.context.StaleRequestorError;
import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.requestor.RequestorLifeCycleEvent;
import com.lanritec.platform.presence.daemon.PresenceSessionStateTracker;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.joda.time.DateTime;

public class PresenceLifeCycleEventManager implements IPresenceLifeCycleEventManager {


    private static final String VERSION = ModuleVersion.register("$Id: PresenceLifeCycleEventManager.java 205507 2016-07-27 11:31:42Z jsmith $");

    private static final LogHelper oLog =  new LogHelper(PresenceLifeCycleEventManager.class);

    /**
     * Guava rounds the stripe count up to a power of two, so 60 gives 64 locks; unrelated
     * requestor ids that hash to the same stripe block each other.
     */
    private static final int LOCK_STRIPES = 60;
    // Use non-fair lock stripes

    private Striped<Lock> mRequestorStripedLock = Striped.lock(LOCK_STRIPES);
    /**
     * Persists presence changes; its boolean results decide whether the tracker and browser flag
     * are updated too.
     */
    private PresenceDataProcessor mDataProcessor;

    /**
     * In-memory record of which requestor sessions are live and when they were last touched; read
     * through getPresenceTracker.
     */
    PresenceSessionStateTracker mSessionTracker;

    /**
     * Resolves requestor ids to requestors and reports whether the node is quiescing.
     */
    private PRSessionProviderForModules sessionProvider;

    /**
     * Only used here to check whether an operator is blacklisted.
     */
    OperatorPresenceUtils mPresenceUtils;

    @Inject
    public PresenceLifeCycleEventManager(PresenceDataProcessor aDataProcessor,
                                         PresenceSessionStateTracker aSessionTracker,
					 PRSessionProviderForModules sessionProvider,
                                         OperatorPresenceUtils aPresenceUtils
    ) {
        mDataProcessor = aDataProcessor;
        mSessionTracker = aSessionTracker;
        this.sessionProvider = sessionProvider;
        mPresenceUtils = aPresenceUtils;
    }

    /**
     * Throws IllegalArgumentException on a blank id before any lock is taken. It returns quietly
     * when the requestor is missing or destroyed, or when the operator is blacklisted, and logs
     * any later failure without rethrowing it.
     */
    @Override
    public void updateTrackerOrReconnectSession(String aRequestorId, String aOperatorID, String aTenantHash) {

        PresenceSessionStateTracker presenceTracker = getPresenceTracker();

        validateRequestorId(aRequestorId);

        IPRRequestor requestor = findActiveRequestor(aRequestorId);

        if (requestor == null) {
            oLog.warn("RequestorId(%s) is not mapped to any requestor on current node.", aRequestorId);
            return;
        }

        // Blank operator and tenant values fall back to the requestor's own user name and tenant
        // hash.
        if(StringUtils.isBlank(aOperatorID)){
            aOperatorID = requestor.getAuthentication().getUserName();
        }

        if (StringUtils.isBlank(aTenantHash)) {
            aTenantHash = requestor.getTenantIDHash();
        }

        // The check runs after the fallback, so a blank argument is judged by the requestor's user
        // name.
        if(mPresenceUtils.isOperatorBlacklisted(aOperatorID)){
            oLog.warn("OperatorId(%s) is black listed .", aOperatorID);
            return;
        }

        // If not enough striping may lead to lock contentions. If too much striping may lead "memory footprint"

        // references to locks (as stored in mRequestorStripedLock)
        mRequestorStripedLock.get(aRequestorId).lock();

        try {

            // if the tracker has no entry for this requestor although an active requestor exists,
            // re-activate its session state
            if (!presenceTracker.doesSessionEntryExists(aRequestorId)) {

                oLog.debug("Updating disconnected session state to ACTIVE for requestor with ID = %s", aRequestorId);

                // A missing tracker entry means the session was seen as disconnected. The browser
                // flag is cleared only if the processor accepted the reconnect, but the tracker
                // entry below is created or refreshed either way.
                if (mDataProcessor.updateSessionOnReconnect(aRequestorId, aOperatorID.toLowerCase(), aTenantHash))
                    updateBrowserState(requestor, false);
            }

            // then create session entry in tracker
            presenceTracker.initOrUpdateSessionEntry(aRequestorId, DateTime.now(), aOperatorID, aTenantHash);

        } catch (Exception e) {

            // just log it - not to break the main flow of processing

            oLog.error(e, "Failed to update tracker and/or session state for requestor with ID: %s", aRequestorId);

        } finally {

            // Striped.get returns the same lock for the same key, so this releases the lock taken
            // above.
            mRequestorStripedLock.get(aRequestorId).unlock();
        }
    }

    /**
     * Looks up the record by operator and tenant first, then by requestor id, and returns the
     * first session the filter accepts. It returns absent when no record is found, and expects the
     * record to implement PresenceRecordInternal.
     */
    protected Optional<PresenceRecord.Session> filterSessionByRequestorId(final String aRequestorId, String aOperatorID, String aTenantHash) {

        //Fetch presence record from cache
        PresenceRecord record = getPresenceRecordByCacheKey(aOperatorID, aTenantHash);

        if (record == null) {
            //If presence record not found in cache try to fetch it by requestor id
            oLog.warn("No presence record found for given OperatorId Id:%s & tenantHash:%s", aOperatorID, aTenantHash);
           // Also reached when the operator or tenant is blank, since the cache-key lookup then
           // returns null.
           record = getPresenceRecordByRequestorId(aRequestorId);
        }



        if (record == null) {
            oLog.debug("presence record does not exists for requestor id [%s]", aRequestorId);
            return Optional.absent();
        } else {
            oLog.debug("presence record is exists for requestor id [%s], number of sessions are [%s]",
                    aRequestorId, ((PresenceRecordInternal)record).getSessions().size());
        }

        return Iterables.tryFind(((PresenceRecordInternal)record).getSessions(),new FilterRequestorId(this, aRequestorId));
    }
    /**
     * Returns null unless both keys are non-blank. It uses the current engine session's presence
     * service and always asks for the "Standard" category.
     */
    public PresenceRecord getPresenceRecordByCacheKey(String aOperatorID, String aTenantHash) {
        if (!StringUtils.isBlank(aOperatorID) && !StringUtils.isBlank(aTenantHash)) {
            PresenceServiceImpl presence = (PresenceServiceImpl)PREngineProvider.getSession().getPresenceService();
            return presence.getPresenceRecord(aOperatorID, aTenantHash, "Standard");
        }
        return null;
    }
    private PresenceRecord getPresenceRecordByRequestorId(String aRequestorId) {
        PresenceServiceImpl presence = (PresenceServiceImpl)PREngineProvider.getSession().getPresenceService();
        return presence.getPresenceRecordByRequestorId(aRequestorId);
    }
    /**
     * Logs a Throwable at debug level so the caller's stack trace appears with the rejection.
     */
    private void validateRequestorId(String aRequestorID) {

        // log it with stack trace at debug level. Callers should know that they call presence API for non-existing session

        if (StringUtils.isBlank(aRequestorID)) {

            if (oLog.isDebugEnabled()) {
                oLog.debug("RequestorID is empty or null, hence skipping update of Presence Session State Tracker", new Throwable());
            }

            throw new IllegalArgumentException("aRequestorID is empty or null");
        }
    }

    /**
     * Operator and tenant come from the requestor itself. The result is false when the requestor
     * is missing or destroyed, unauthenticated, not updated by the processor, or when an exception
     * is caught.
     */
    public boolean updateSessiontoDisconnected(String aRequestorId) {

        boolean status = false;

        validateRequestorId(aRequestorId);

        // Here the lock is taken before the requestor lookup, so it also covers the lookup.
        mRequestorStripedLock.get(aRequestorId).lock();

        try {
            IPRRequestor requestor = findActiveRequestor(aRequestorId);

            if (requestor == null) {
                oLog.warn("RequestorId(%s) is not mapped to any requestor on current node.", aRequestorId);
                // The finally block still unlocks on this early return.
                return false;
            }

            if (StringUtils.isBlank(requestor.getAuthentication().getUserName())) {
                oLog.warn ("RequestorId(%s) is un-authenticated session shall have already removed from Presence.", aRequestorId);
                return false;
            }

            status = mDataProcessor.updateSessionStateToDisconnected(aRequestorId, requestor.getAuthentication().getUserName().toLowerCase(), requestor.getTenantIDHash());

            // The tracker entry is dropped and the browser marked disconnected only after the
            // stored state has changed.
            if (status) {
                getPresenceTracker().removeSessionEntry(aRequestorId);
                updateBrowserState(requestor, true);
            }

        } catch (Exception e) {

            // just log it - not to break the main flow of processing

            oLog.error(e, "Failed to update session state for requestor with ID: %s", aRequestorId);

        } finally {

            mRequestorStripedLock.get(aRequestorId).unlock();
        }

        return status;
    }

    /**
     * Uses the caller's operator and tenant values, not the requestor's. It disconnects only a
     * session the tracker knows about and reports as idle, and returns false otherwise.
     */
    @Override
    public boolean updateSessiontoDisconnectedIfIdle(String aRequestorId,String aOperatorID, String aTenantID) {

        boolean status = false;

        validateRequestorId(aRequestorId);

        mRequestorStripedLock.get(aRequestorId).lock();

        try {

            if (isSessionIdle(aRequestorId)) {

                status = mDataProcessor.updateSessionStateToDisconnected(aRequestorId, aOperatorID.toLowerCase(), aTenantID);

                if (status) {
                    getPresenceTracker().removeSessionEntry(aRequestorId);
                    // Goes through the id overload, which looks the requestor up again and logs
                    // and skips if it is gone.
                    updateBrowserState(aRequestorId, true);
                }
            }

        } catch (Exception e) {

            // just log it - not to break the main flow of processing

            oLog.error(e, "Failed to update session state for requestor with ID: %s", aRequestorId);

        } finally {

            mRequestorStripedLock.get(aRequestorId).unlock();
        }

        return status;
    }

    /**
     * Takes no striped lock. A null event fails with IllegalArgumentException, and the tracker
     * entry is created only when the processor added the session.
     */
    @Override
    public void addSession(RequestorLifeCycleEvent aPresenceLifeCycleEvent) {

        Preconditions.checkArgument(null != aPresenceLifeCycleEvent, "PresenceLifeCycleEvent is null");

        IPRRequestor requestor = aPresenceLifeCycleEvent.getRequestor();

        boolean status = mDataProcessor.addSession(requestor);

        if (status) {
            getPresenceTracker().initOrUpdateSessionEntry(requestor.getId(), DateTime.now(), requestor.getAuthentication().getUserName(), requestor.getTenantIDHash());
        }
    }

    /**
     * Takes no lock, like addSession; the tracker learns of the session only after the processor
     * activated it.
     */
    @Override
    public void activateSession(RequestorLifeCycleEvent aPresenceLifeCycleEvent) {

        Preconditions.checkArgument(null != aPresenceLifeCycleEvent, "PresenceLifeCycleEvent is null");

        IPRRequestor requestor = aPresenceLifeCycleEvent.getRequestor();

        boolean status = mDataProcessor.activateSession(requestor);

        if (status) { // create knowledge about new session in tracker but only if status update of session was successful
            getPresenceTracker().initOrUpdateSessionEntry(requestor.getId(), DateTime.now(), requestor.getAuthentication().getUserName(), requestor.getTenantIDHash());
        }
    }

    /**
     * These node-level cleanups take no lock and leave the tracker untouched.
     */
    @Override
    public void removeAllActiveSessionsFromNonActiveNodes(List<String> oldNodes, List<String> currentNodes) {
        mDataProcessor.removeAllActiveSessionsFromNonActiveNodes(oldNodes, currentNodes);
    }

    @Override
    public void clearPresenceSessionsOfNonActiveNodes(List<String> currentActiveNodes) {
        mDataProcessor.clearPresenceSessionsOfNonActiveNodes(currentActiveNodes);
    }

    @Override
    public void clearPresenceSessionsFromNode(String nodeId) {
            mDataProcessor.clearPresenceSessions(nodeId);
    }

    @Override
    public void cleanupExpiredPassivatedSessions(List<String> aCleanedupRequestorIds) {
        mDataProcessor.cleanupExpiredPassivatedSessions(aCleanedupRequestorIds);
    }

    /**
     * Deletes one operator at a time; an exception from one deletion stops the rest of the list.
     */
    @Override
    public void deletePresenceRecords(List<String> operators) {
        for(String operator:operators) {
            mDataProcessor.deletePresenceRecord(operator);
        }
    }

    /**
     * Exceptions from the processor are not caught here; they reach the caller after the lock is
     * released.
     */
    @Override
    public void removeSession(RequestorLifeCycleEvent aPresenceLifeCycleEvent) {

        Preconditions.checkArgument(null != aPresenceLifeCycleEvent, "PresenceLifeCycleEvent is null");

        IPRRequestor requestor = aPresenceLifeCycleEvent.getRequestor();

        String requestorId = requestor.getId();

        mRequestorStripedLock.get(requestorId).lock();

        try {

            boolean status = mDataProcessor.removeSession(requestor);

            if (status) {
                getPresenceTracker().removeSessionEntry(requestorId);
            }

        } finally {

            // unlock as early as possible
            mRequestorStripedLock.get(requestorId).unlock();
        }
    }

    /**
     * AWAY drops the tracker entry and ACTIVE re-creates it and clears the browser flag. Other
     * states change only the stored data. Exceptions reach the caller, as in removeSession.
     */
    @Override
    public void updateSession(RequestorLifeCycleEvent aPresenceLifeCycleEvent, PresenceRecord.State aState, boolean aIsPassivated) {

        Preconditions.checkArgument(null != aPresenceLifeCycleEvent, "PresenceLifeCycleEvent is null");

        IPRRequestor requestor = aPresenceLifeCycleEvent.getRequestor();

        String requestorId = requestor.getId();

        mRequestorStripedLock.get(requestorId).lock();

        try {

            boolean status = mDataProcessor.updateSession(requestor, aState, aIsPassivated);

            // While the node is quiescing, an AWAY session keeps its tracker entry.
            if (status && PresenceRecord.State.AWAY.equals(aState) && ! sessionProvider.isInQuiesceState()) {
                getPresenceTracker().removeSessionEntry(requestorId);
            }

            if (status && PresenceRecord.State.ACTIVE.equals(aState)) {
                getPresenceTracker().initOrUpdateSessionEntry(requestorId, DateTime.now(), requestor.getAuthentication().getUserName(), requestor.getTenantIDHash());
                updateBrowserState(requestor, false);
            }

        } finally {
            // unlock as early as possible
            mRequestorStripedLock.get(requestorId).unlock();
        }
    }

    //================================= helpers ===========================================
    /**
     * @return presence session state tracker
     */
    protected PresenceSessionStateTracker getPresenceTracker() {
        // The qualified this is the same instance as plain this here.
        return PresenceLifeCycleEventManager.this.mSessionTracker;
    }

    /**
     * Returns null both when the provider has no requestor for the id and when the one it returns
     * is destroyed.
     */
    private IPRRequestor findActiveRequestor(String aRequestorId) {
        IPRRequestor requestor = sessionProvider.retrieveRequestor(aRequestorId);
        //Retrieve requestor from session provider could be destroyed requestor so if requestor is destroyed then ignore
        //that requestor
        requestor = requestor == null ? null: requestor.isDestroyed() ? null : requestor;
        return requestor;
    }

    /**
     * The method updates browser state for disconnected and reconnected (active) states re: boolean paramter
     */
    protected void updateBrowserState(String aRequestorID, boolean isDisconnected) {

        // Only an active requestor is updated; otherwise a warning is logged and nothing changes.
        IPRRequestor requestor = findActiveRequestor(aRequestorID);

        if (requestor==null){
            oLog.warn("RequestorId(%s) is not mapped to any requestor on current node.", aRequestorID);
            return;
        }

        updateBrowserState(requestor, isDisconnected);
    }

    /**
     * Only StaleRequestorError is caught and logged; any other error from the requestor reaches
     * the caller.
     */
    protected void updateBrowserState(IPRRequestor aRequestor, boolean isDisconnected) {

        try { // the requestor may be stale

            if (oLog.isDebugEnabled()) {
                oLog.debug("Setting the browser state of the requestor as : " + ( isDisconnected?"disconnected":"active"));
            }

            aRequestor.setBrowserDisconnected(isDisconnected);

        } catch (StaleRequestorError e) {
            oLog.error("Browser state of requestor not updated as requestor is stale");
        }
    }

    /**
     * Returns false when the tracker has no entry, so the tracker's idle check only runs for
     * sessions it holds.
     */
    protected boolean isSessionIdle(String aRequestorId) {
        PresenceSessionStateTracker presenceTracker = getPresenceTracker();
        return presenceTracker.doesSessionEntryExists(aRequestorId) && presenceTracker.isSessionIdle(aRequestorId);
    }

}
