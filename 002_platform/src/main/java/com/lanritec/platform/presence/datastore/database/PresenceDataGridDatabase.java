/*
 * Keeps operator presence in database tables through a DAO, as the database-backed presence data
 * grid. Writes for one operator take a lock on the operator and tenant pair from the lock
 * controller, do the DAO work, and release the lock in a finally block. Presence events are
 * published through PresenceEventPublishUtility, some inside the lock and some after it. Where the
 * database work needs a PRThread and the thread provider returns none, the work is wrapped in a
 * batch requestor from the presence utilities. Session replacement hands a loaded SessionRecord to
 * a record processor from the factory, which changes it before it is inserted, updated or deleted.
 */
package com.lanritec.platform.presence.datastore.database;

import com.google.common.base.Stopwatch;
import com.google.inject.Inject;
import com.lanritec.pegarules.data.external.access.EngineDatabase;
import com.lanritec.pegarules.exec.external.util.TenantIdentifier;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.PRException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.database.RuleSaveNotSupportedException;
import com.lanritec.pegarules.pub.presence.PresenceException;
import com.lanritec.pegarules.pub.presence.PresenceQueryClause;
import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.pegarules.pub.presence.PresenceStandardAttributes;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.presence.IPresenceSessionStateChange;
import com.lanritec.platform.presence.OperatorPresenceUtils;
import com.lanritec.platform.presence.PresenceDataGrid;
import com.lanritec.platform.presence.PresencePreProcessInfo;
import com.lanritec.platform.presence.PresenceRecordInternal;
import com.lanritec.platform.presence.RecordProcessorFactory.Type;
import com.lanritec.platform.presence.daemon.PresenceSessionStateChange;
import com.lanritec.platform.presence.query.IPresenceQueryEngine;
import com.lanritec.platform.presence.recordprocessors.PresenceEventPublishUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;

import static com.lanritec.platform.presence.RecordProcessorFactory.Type.AddAttributes;
import static com.lanritec.platform.presence.RecordProcessorFactory.Type.RemoveSession;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

public class PresenceDataGridDatabase implements PresenceDataGrid
{

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog
            = new LogHelper(PresenceDataGridDatabase.class);


    /**
     * The class name of the session table, passed to defragmentTableForClass in
     * defragmentPresenceSessions.
     */
    private final String CLASS_NAME = "DATA-OPERATORPRESENCE-SESSION";

    private PresenceDatabaseDAO mDAO;
    private RecordProcessorFactoryDatabase factory;
    private final OperatorPresenceUtils presenceUtils;
    private DataGridLockController lockController;
    /**
     * A null from this supplier means no PRThread is bound to the caller. Several methods then run
     * their DAO work inside a batch requestor instead of calling directly.
     */
    private Supplier<PRThread> mThreadProvider;

    @Inject
    public PresenceDataGridDatabase(PresenceDatabaseDAO aDAO, DataGridLockController lockController, RecordProcessorFactoryDatabase factory, OperatorPresenceUtils presenceUtils, Supplier<PRThread> aThreadProvider)
    {
        mDAO = aDAO;
        this.lockController = lockController;
        this.factory = factory;
        this.presenceUtils = presenceUtils;
        this.mThreadProvider = aThreadProvider;
    }

    @Override
    public void initialize(){
        // Forwards to the lock controller, whose lock and unlock calls guard every operator-level
        // write below.
        lockController.initialize();
    }

    @Override
    public PresenceRecordInternal getPresenceRecord(String aOperatorId, String aTenantId, String aCategory) {
        // The operator id is lower-cased before the lookup, so a null id throws here. An empty
        // Optional from the DAO is returned as null.
        return (PresenceRecordInternal) mDAO.getPresenceRecord(aOperatorId.toLowerCase(), aTenantId ,aCategory).orElse(null);
    }

    @Override
    public List<PresenceRecord> query(String aQueryString, String[] aArguments, String aCategory) {

        return null;
    }

    @Override
    public void setAttributes(PresenceRecord aPresenceRecord) {

    }

    @Override
    public String getCacheName() {
        return null;
    }

    @Override
    public boolean replace(final String customCategory, final Type processorType, final PresencePreProcessInfo preProcessInfo) {
        // The custom attributes is not be persisted into the DB for this option
        if(processorType==AddAttributes) {
            return false;
        }

        // The factory picks the processor for the given type. The private overload then does the
        // locked load, process and save.
        RecordProcessorDatabase processor = factory.create(processorType, preProcessInfo);

        return replace(processorType, processor, preProcessInfo);
    }

    /**
     * The record is loaded, mutated by the processor and saved, all under the lock, so two changes
     * for the same operator and tenant cannot interleave their reads and writes. Returns false
     * when the processor declines or the save fails.
     */
    private boolean replace(final Type processorType, final RecordProcessorDatabase processor, final PresencePreProcessInfo preProcessInfo) {
        String operatorId = preProcessInfo.getOperatorId(), tenantId = preProcessInfo.getTenantId(), requestorId = preProcessInfo.getRequestorId();
        lockController.lock(operatorId,tenantId);
        oLog.debug("replacing session for operator %s, tenantHash: %s, requestorId: %s",operatorId,
                tenantId, requestorId);
        boolean isReplaceSuccessful = false;
        try {
            SessionRecord sessionRecord = mDAO.getSessionInformation(requestorId);
            // A loaded record with no requestor id is treated as having no stored row, so the save
            // inserts it instead of updating it.
            boolean isNewSession = sessionRecord.getRequestorID() == null;

            // When process returns false nothing is written and the result stays false.
            if (processor.process(sessionRecord)) {
                isReplaceSuccessful = saveSessionRecord(sessionRecord, processorType, isNewSession);
            }
        } finally {
            lockController.unlock(operatorId,tenantId);
        }
        // postProcess runs only after a successful save, and only once the lock has been released.
        if(isReplaceSuccessful){
           processor.postProcess();
        }
        return isReplaceSuccessful;
    }

    /**
     * RemoveSession deletes the row whether or not it was new. Other types insert or update
     * depending on isNewSession. A RuleSaveNotSupportedException is logged and turns into false,
     * while any other exception propagates to the caller.
     */
    private boolean saveSessionRecord(SessionRecord sessionRecord, final Type processorType, boolean isNewSession) {
        try {
            if (processorType == RemoveSession) {
                mDAO.deleteSessionRecord(sessionRecord);
            } else {
                if (isNewSession) {
                    mDAO.insertSessionRecord(sessionRecord);
                } else {
                    mDAO.updateSessionRecord(sessionRecord);
                }
            }
            return true;
        } catch (RuleSaveNotSupportedException ex) {
            oLog.error("Failed to update session record", ex);
        }
        return false;
    }

    @Override
    public List<IPresenceSessionStateChange> deletePresenceRecord(String operatorId) {
        // Deletes every session of the operator and returns one state change per deleted session.
        // The lock and the batch requestor both use the shared default tenant name.
        oLog.debug("Deleting presence record for operator %s", operatorId);
        List<IPresenceSessionStateChange> stateChanges = new ArrayList<>();
                    lockController.lock(operatorId,TenantIdentifier.oDefaultShared.getTenantName());
                        try {
                            presenceUtils.executeWithBatchRequestor((aRequestor, aBase1, aBase2, aInputs, aInfo) -> {
                                // The sessions are read before the delete so that each one's prior
                                // state is still available for its state change to OFFLINE.
                                List<SessionRecord> sessionRecords = mDAO.getOperatorSessionRecords(operatorId);
                                if (sessionRecords != null && !sessionRecords.isEmpty()) {
                                    oLog.debug("Deleting session records %s for operator %s", sessionRecords.size(), operatorId);

                                    mDAO.deleteOperatorSessions(operatorId);
                                    for (SessionRecord session : sessionRecords) {
                                        stateChanges.add(new PresenceSessionStateChange(session.getRequestorID(), session.getState(), PresenceRecord.State.OFFLINE));
                                    }
                                }
                                return null;
                            }, TenantIdentifier.oDefaultShared.getTenantName());
                        } catch (PRException e) {
                            // On a PRException the changes gathered so far are returned and no
                            // exception reaches the caller.
                            oLog.error(e,"Error in deleting presence record for operator with id %s ",operatorId);
                            return stateChanges;
                        } finally{
                            lockController.unlock(operatorId,TenantIdentifier.oDefaultShared.getTenantName());
                        }
        return stateChanges;
    }

    @Override
    public List<? extends PresenceRecord> getPresenceRecordsByRequestorIds(List<String> requestorIds){
        // Each session becomes its own PresenceRecordDatabase, using the session's operator id and
        // state and no logged-in time. Two sessions of one operator therefore yield two records.
        List<SessionRecord> results = mDAO.getSessionRecords(requestorIds);
        return results.stream().map(session -> {
            OperatorRecord operatorRecord = new OperatorRecord(session.mOperatorID,session.mState,null);
            return new PresenceRecordDatabase(operatorRecord, Arrays.asList(session));}
        ).collect(Collectors.toList());
    }

    @Override
    public Optional<PresenceRecord.Session> getSessionRecord(String requestorId){
        // The Optional is never empty here. Its fields are copied from whatever record the DAO
        // returns, which replace treats as new when its requestor id is null.
        SessionRecord session =  mDAO.getSessionInformation(requestorId);
        PresenceRecord.Session presenceSession = new PresenceRecord.Session.Builder().setRequestorId(session.getRequestorID()).setDevice(session.getDevice())
                .setIsAPassivatedSession(session.getIsPassivated()).setNodeId(session.getNodeId()).setState(session.getState()).build();
        return Optional.of(presenceSession);
    }

    @Override
    public boolean setAttributes(String aOperatorId, String aTenantId, ClipboardPage aCustomAttributesPage) throws PresenceException
    {
        boolean isSuccess = false;
        lockController.lock(aOperatorId, aTenantId);
        try {
            // The operator id is written onto the page before saving so that the saved custom row
            // belongs to this operator.
            aCustomAttributesPage.putString(PresenceStandardAttributes.OPERATOR_ID.getColumnName(),aOperatorId);
            isSuccess = mDAO.saveCustomAttributes(aCustomAttributesPage);
            if( isSuccess ) {
                // The event is published only after a successful save and while the lock is still
                // held. The page's class serves as the category name.
                PresenceEventPublishUtility.triggerPresencePublishEvent(aOperatorId, aTenantId,
                        aCustomAttributesPage.getString("pxObjClass"), false, true);
            }
        } finally {
            lockController.unlock(aOperatorId, aTenantId);
        }
        return isSuccess;
    }

    @Override
    public boolean clearAttributes(String aOperatorId, String aTenantId, String aCustomCategoryName)
    {
        oLog.debug("Clearing attributes for operator %s, tenant id %s, custom category %s",aOperatorId,aTenantId,aCustomCategoryName);
        boolean isSuccess = false;
        lockController.lock(aOperatorId, aTenantId);
        try {
            // The DAO both checks and deletes the category. Its boolean decides whether the
            // category event is published.
            isSuccess = mDAO.validateAndDeleteCustomCategory(aCustomCategoryName, aOperatorId);
            if(isSuccess) {
                PresenceEventPublishUtility.triggerPresencePublishEvent(aOperatorId, aTenantId, aCustomCategoryName,
                        false, true);
            }
        } finally {
            lockController.unlock(aOperatorId, aTenantId);
        }
        oLog.debug("Clearing attributes for operator %s, tenant id %s, custom category %s, isSuccessful %s",aOperatorId,aTenantId,aCustomCategoryName,isSuccess);
        return isSuccess;
    }

    @Override
    public void cleanupExpiredPassivatedSessions(List<String> requestorIds)
    {
        oLog.debug("Cleaning the requestors from presence, requestor Ids : %s", requestorIds);
        // Unlike the operator-level writes, this bulk delete takes no lock and publishes no
        // events.
        mDAO.deleteSessions(requestorIds);
    }

    @Override
    public boolean updateStateToDisconnected(String disconnectedRequestorId, String operatorId, String tenantId, String nodeId)
    {
        boolean isUpdateSuccessful = false;

        lockController.lock(operatorId, tenantId);
        try {
            // With no current PRThread the update runs in a batch requestor under the caller's
            // tenant, and its Object result is cast back to boolean.
            if(mThreadProvider.get()==null) {
                isUpdateSuccessful = (boolean) presenceUtils.executeWithBatchRequestor((aRequestor, aBase1, aBase2, aInputs, aInfo) -> updateRequestorStateToDisconnectedAndPublish(disconnectedRequestorId, operatorId, tenantId, nodeId),
                                                                                    tenantId);
            } else{
                isUpdateSuccessful=updateRequestorStateToDisconnectedAndPublish(disconnectedRequestorId, operatorId, tenantId, nodeId);
            }
        } catch (PRException e) {
            // A PRException is logged and false is returned instead of being thrown.
            oLog.error(e,"Error in updating presence record for session with requestor id %s, operator id %s and tenant id %s",disconnectedRequestorId,operatorId,tenantId);
            return isUpdateSuccessful;
        } finally{
                lockController.unlock(operatorId, tenantId);
        }
        return isUpdateSuccessful;
    }

    protected boolean updateRequestorStateToDisconnectedAndPublish(String disconnectedRequestorId, String operatorId, String tenantId, String nodeId) {
        // Publishing happens only when the DAO reports a row was updated. First an ACTIVE to
        // DISCONNECTED session change is sent, then the operator's standard event.
        if(mDAO.updateStateToDisconnected(disconnectedRequestorId, nodeId)){
            oLog.debug("Marking session to DISCONNECTED for requestor %s, node Id %s",disconnectedRequestorId,nodeId);
            PresenceEventPublishUtility.triggerSessionStateChangeEvent(Arrays.asList(new PresenceSessionStateChange(disconnectedRequestorId,
                    PresenceRecord.State.ACTIVE, PresenceRecord.State.DISCONNECTED)));
            String operatorIdLocal = operatorId;
            // A blank operator id is resolved from the stored session of the disconnected
            // requestor, so the standard event still names an operator.
            if(StringUtils.isBlank(operatorId)){
                operatorIdLocal = mDAO.getSessionInformation(disconnectedRequestorId).getOperatorID();
            }
            PresenceEventPublishUtility.triggerPublishForStandardEvent(operatorIdLocal,tenantId);
            return true;
        }
        return false;
    }

    @Override
    public boolean updateSessionOnReconnect(String aRequestorId, String aOperatorID, String aTenantID, String aNodeId)
    {
        // The update always runs in a batch requestor under the caller's tenant, whether or not a
        // PRThread exists. On success it publishes a DISCONNECTED to ACTIVE change and then the
        // standard event.
        oLog.debug("Marking session to RECONNECT for requestor %s, operator id %s, tenantId %s, node Id %s",aRequestorId,aOperatorID,aTenantID,aNodeId);
        boolean isUpdateSuccessful = false;
        lockController.lock(aOperatorID, aTenantID);
        try {
            isUpdateSuccessful = (boolean)
                presenceUtils.executeWithBatchRequestor((aRequestor, aBase1, aBase2, aInputs, aInfo) -> {
                    if(mDAO.updateStateToActiveOnReconnect(aRequestorId, aNodeId)) {
                        oLog.debug("Marking session to ACTIVE for requestor %s, node Id %s",aRequestorId,aNodeId);

                        PresenceEventPublishUtility.triggerSessionStateChangeEvent(Arrays.asList(new PresenceSessionStateChange(aRequestorId,
                                PresenceRecord.State.DISCONNECTED, PresenceRecord.State.ACTIVE)));
                        PresenceEventPublishUtility.triggerPublishForStandardEvent(aOperatorID, aTenantID);
                        return true;
                    }
                        return false;
                    },
                    aTenantID);
        } catch (PRException e) {
            // The error is logged and isUpdateSuccessful keeps its initial false.
            oLog.error(e,"Error in updating presence record for session with requestor id %s, operator id %s and tenant id %s",aRequestorId,aOperatorID,aTenantID);
        } finally {
            lockController.unlock(aOperatorID, aTenantID);

        }
        oLog.debug("Marking session to ACTIVE for requestor %s, node Id %s, isSuccessful %s",aRequestorId,aNodeId,isUpdateSuccessful);

        return isUpdateSuccessful;
    }

    @Override
    public Optional<PresenceRecord> activeSessionsForAnOperatorUsingRequestorId(String requestorId) {
        // A current PRThread allows a direct DAO call. Otherwise the lookup runs in a batch
        // requestor under the shared default tenant, and any failure is rethrown wrapped in a
        // RuntimeException.
        if(mThreadProvider.get()!= null){
            oLog.debug("Thread already existing for getting total active sessions for requestor Id %s",requestorId);
            return getSessionsForOperatorUsingRequestorId(requestorId);
        } else{
            oLog.debug("Thread does not exists for getting total active sessions for requestor Id %s, creating batch requestor",requestorId);

            try{
                return (Optional<PresenceRecord>) presenceUtils.executeWithBatchRequestor((aRequestor, aBase1, aBase2, aInputs, aInfo) ->
                            getSessionsForOperatorUsingRequestorId(requestorId),
                    TenantIdentifier.oDefaultShared.getTenantName());
            }catch(Exception e){
                oLog.error("Exception occurred in fetching active sessions for requestor id %s",requestorId,e);
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public Optional<PresenceRecord> activeSessionsForAnOperatorUsingOperatorId(String operatorId, String tenantHash) {
        // A null or empty result gives an empty Optional. Otherwise the operator record takes its
        // id from the first session and is marked ACTIVE.
        List<SessionRecord> allSessions = mDAO.activeSessionsForAnOperatorUsingOperatorId(operatorId, tenantHash);

        if(CollectionUtils.isEmpty(allSessions)){
            return Optional.empty();
        }

        OperatorRecord operatorRecord = new OperatorRecord(allSessions.get(0).getOperatorID(), PresenceRecord.State.ACTIVE, null);
        return Optional.of(new PresenceRecordDatabase(operatorRecord, allSessions));
    }

    private Optional<PresenceRecord> getSessionsForOperatorUsingRequestorId(String requestorId){
        // Same shape as the operator-id lookup, but the DAO finds the operator from one of its
        // requestor ids.
        List<SessionRecord> allSessions = mDAO.activeSessionsForAnOperatorUsingRequestorId(requestorId);

        if(CollectionUtils.isEmpty(allSessions))
        {
            return Optional.empty();
        }

        OperatorRecord operatorRecord = new OperatorRecord(allSessions.get(0).getOperatorID(), PresenceRecord.State.ACTIVE, null);
        return Optional.of(new PresenceRecordDatabase(operatorRecord, allSessions));

    }



    @Override public IPresenceQueryEngine getPresenceQueryEngine() {
        // Standard clauses and category read the session table alone; a custom clause or category joins its table.
        return (tokens, clauses, category) -> {
            // The first clause whose category is not Standard chooses the custom table. For
            // example, category "Standard" with one clause in category "MyCat" goes to query with
            // the category and "MyCat". With no such clause, the requested category itself is
            // passed as the table category.
            Optional<String> custom = clauses.stream().map(PresenceQueryClause::getAttributeCategory).filter(c -> !"Standard".equalsIgnoreCase(c)).findFirst();
            // Tokens are joined with single spaces to form the expression the DAO evaluates
            // against the clauses.
            return "Standard".equalsIgnoreCase(category) && !custom.isPresent() ? mDAO.queryOnStandard(String.join(" ", tokens), clauses)
                    : mDAO.query(String.join(" ", tokens), clauses, category, custom.orElse(category));
        };
    }

    @Override public List<? extends PresenceRecord> getPresenceRecordsByNodeId(String aNodeId){
        // The operators with an active session on the node, each with all its sessions.
        return mDAO.queryOnStandard("N", Arrays.asList(PresenceQueryClause.Builder.createEqualsClause('N', "Standard", PresenceStandardAttributes.NODE_ID.getName(), aNodeId, false)))
                .stream().map(r -> new PresenceRecordDatabase(new OperatorRecord(r.getOperatorId(), r.getState(), r.getLoggedInTime()), mDAO.getOperatorSessionRecords(r.getOperatorId())))
                .collect(Collectors.toList());
    }

    @Override
    public void removeAllActiveSessionsFromNonActiveNodes(List<String> oldNodes, List<String> currentActiveNodes) {
        // Only the list of active nodes decides what is kept. The work is delegated to
        // clearPresenceSessionsOfNonActiveNodes.
        clearPresenceSessionsOfNonActiveNodes(currentActiveNodes);
    }

    @Override
    public void clearPresenceSessionsOfNonActiveNodes(List<String> activeNodeIds) {
        // The work runs directly when a PRThread exists and otherwise in a batch requestor under
        // the shared default tenant. Failures of the batch call are wrapped in a RuntimeException,
        // though removeSessions logs its own errors.
        if(mThreadProvider.get()!= null){
            removeSessions(activeNodeIds);
        } else{
            try{
                presenceUtils.executeWithBatchRequestor((aRequestor, aBase1, aBase2, aInputs, aInfo) -> {
                            removeSessions(activeNodeIds);
                            return 0;
                        },
                    TenantIdentifier.oDefaultShared.getTenantName());
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
    }

    private void removeSessions(List<String> activeNodeIds){
        oLog.debug("Retaining the records in presence for node(s) : %s", activeNodeIds);
        try {
            // Only the count of deleted active sessions matters for events. The second delete
            // removes non-active sessions silently.
            int deletedActiveRecordsCount = mDAO.removeActiveSessionsFromNonActiveNodes(activeNodeIds);
            mDAO.removeNonActiveSessionsFromNonActiveNodes(activeNodeIds);

            List<IPresenceSessionStateChange> aStateChanges = new ArrayList<>();
            // One ACTIVE to OFFLINE change with an empty requestor id is added per deleted active
            // session. A count of 3 gives three changes, and 0 gives an empty list that is still
            // passed to the publisher.
            IntStream.rangeClosed(1, deletedActiveRecordsCount).forEach(i ->
                    aStateChanges.add(new PresenceSessionStateChange("", PresenceRecord.State.ACTIVE, PresenceRecord.State.OFFLINE)));
            PresenceEventPublishUtility.triggerSessionStateChangeEvent(aStateChanges);

        } catch (Exception e) {
            // Any failure is logged and swallowed, so callers never see an exception from this
            // method.
            oLog.error("Error while retaining the presence records for given node(s) : ", e);
        }
    }

    @Override
    public List<PresenceRecord> getAllPresenceRecords(String customCategory) {
        return mDAO.getAllPresenceRecords(customCategory);
    }

    @Override
    public void defragmentPresenceSessions() throws DatabaseException {
        oLog.debug("Defrag for PR_DATA_OP_SESSION started.");
        Stopwatch stopwatch = Stopwatch.createUnstarted();
        try {
            stopwatch.start();
            ((EngineDatabase) mThreadProvider.get().getDatabase()).defragmentTableForClass(CLASS_NAME);
            stopwatch.stop();
        } catch (DatabaseException e) {
            oLog.error("Exception while defragmenting PR_DATA_OP_SESSION table", e);
            // The DatabaseException is rethrown after logging, so the elapsed time is logged only
            // when defragmentation finishes.
            throw e;
        }
        oLog.debug("Defrag for PR_DATA_OP_SESSION ended. Total time elapsed : %s milliseconds.", stopwatch.elapsed(MILLISECONDS));
    }

    @Override
    public void clearSessions(String nodeId) {
        oLog.debug("Deleting the records in presence for node : %s", nodeId);
        try {
            // A one-element array lets the lambda hand the deleted count back out, since a local
            // variable captured by a lambda must be effectively final.
            final int[] deletedActiveRecordsCount= new int[1];
            presenceUtils.executeWithBatchRequestor((aRequestor, aBase1, aBase2, aInputs, aInfo) -> {
                        try {
                            deletedActiveRecordsCount[0] = mDAO.deleteActiveSessions(nodeId);
                            mDAO.deleteNonActiveSessions(nodeId);
                        } catch (RuleSaveNotSupportedException ex) {
                            oLog.error("Could not remove presence sessions ", ex);
                        }
                        return 0;
                    },
                    TenantIdentifier.oDefaultShared.getTenantName());

            List<IPresenceSessionStateChange> aStateChanges = new ArrayList<>();
            // Events are built after the batch requestor returns, one per deleted active session.
            // For example, 2 deleted active rows give two ACTIVE to OFFLINE changes with empty
            // requestor ids.
            IntStream.rangeClosed(1, deletedActiveRecordsCount[0]).forEach(i ->
                    aStateChanges.add(new PresenceSessionStateChange("", PresenceRecord.State.ACTIVE, PresenceRecord.State.OFFLINE)));
            PresenceEventPublishUtility.triggerSessionStateChangeEvent(aStateChanges);

        } catch (Exception e) {
            // Failures from the batch requestor or from publishing are logged and not rethrown.
            oLog.error("Error while deleting the presence records for given node : ", e);
        }
    }
}
