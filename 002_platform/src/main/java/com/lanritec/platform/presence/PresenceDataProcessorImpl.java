/*
 * Turns presence calls about operator sessions and custom attributes into operations on the
 * injected PresenceDataGrid, and publishes presence events on the EventBus. Session methods build
 * a PresencePreProcessInfo from the requestor (lower-cased operator id, requestor id and tenant
 * hash). They then call the grid's replace with a RecordProcessorFactory.Type that picks the
 * record operation. Attribute methods take the PRThread bound to ThreadContainer, throw
 * PresenceRuntimeException when none is bound, and resolve the tenant from it. The multi-tenant
 * flag and this node's id are fixed at construction; the node id goes into disconnect and
 * reconnect updates.
 */
package com.lanritec.platform.presence;

import com.google.inject.Inject;
import com.lanritec.bushe.event.EventBus;
import com.lanritec.pegarules.exec.external.util.TenantIdentifier;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.SystemInformation;
import com.lanritec.pegarules.priv.presence.PresenceRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.presence.PresenceException;
import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.presence.daemon.PresenceSessionStateChangeEvent;
import com.lanritec.platform.presence.listener.PresencePublishEvent;
import com.lanritec.platform.presence.listener.PresencePublishEventListener;
import com.lanritec.platform.presence.recordprocessors.PresenceEventPublishUtility;

import java.util.List;
import java.util.Map;

import javax.inject.Named;

public class PresenceDataProcessorImpl implements PresenceDataProcessor {

    private static final String VERSION = ModuleVersion.register("$Id: PresenceDataStoreIgnite.java 207693 2016-08-11 23:17:59Z DevUser $");

    private LogHelper oLog = new LogHelper(PresenceDataProcessorImpl.class);

    private PresenceDataGrid mPresenceDataGrid = null;

    /**
     * Captured once from SystemInformation.isMT() in the constructor, and used only when the
     * tenant is resolved from a thread.
     */
    private boolean mMultiTenantSystem;
    /**
     * This node's id, passed to the grid on disconnect and reconnect so the session record is tied
     * to the node handling it.
     */
    private String mNodeId;
    private PresenceSettings presenceSettings;

    @Inject
    public PresenceDataProcessorImpl(PresenceDataGrid dataGrid, @Named("CurrentNodeId") String aCurrentNodeId,
            SystemInformation systemDetector, PresenceSettings presenceSettings) {
        mPresenceDataGrid = dataGrid;
        mMultiTenantSystem = systemDetector.isMT();
        mNodeId = aCurrentNodeId;
        this.presenceSettings = presenceSettings;
    }

    @Override
    public boolean setAttributes(String aOperatorId,
            String aCustomCategoryName,
            Map<String, String> aCustomAttributeNameAndValues,
            Map<String, String> aStandardAttributeNameAndValues, boolean aOverwrite) {
        // A thread must be bound to the current context, because the tenant hash is derived from
        // it.
        PRThread aThread = ThreadContainer.get();
        if (null == aThread) {
            throw new PresenceRuntimeException("Thread Container is null");
        }
        String tenantHash = getTenantHash(aThread);

        PresencePreProcessInfo presencePreProcessInfo = new PresencePreProcessInfo(aOperatorId,
                tenantHash, aCustomAttributeNameAndValues,
                aStandardAttributeNameAndValues, aOverwrite);
        // Unlike the session operations, this passes the category name to replace, along with both
        // attribute maps and the overwrite flag.
        return mPresenceDataGrid.replace(aCustomCategoryName,
                RecordProcessorFactory.Type.AddAttributes, presencePreProcessInfo);

    }

    public void triggerPresencePublishEvent(String aOperatorId, String aTenantHash, String aCustomCategoryName,
            boolean aStandardAttributeChangeStatus, boolean aCustomAttributeChangeStatus) {
        // Nothing is published while presence is disabled in settings. Otherwise a PUBLISH event
        // is built that carries the category, operator, tenant and both change flags.
        if (!presenceSettings.isPresenceEnabled()) {
            return;
        }
        EventBus.publish(new PresencePublishEvent.Builder().
                setCategory(aCustomCategoryName).setOperatorId(aOperatorId).
                setTenantHash(aTenantHash).
                setStandardStatus(aStandardAttributeChangeStatus).
                setCustomStatus(aCustomAttributeChangeStatus).
                setPresenceEventType(PresencePublishEventListener.PublishPresenceEvent.PUBLISH).build());
    }

    public void triggerSessionStateChangeEvent(List<IPresenceSessionStateChange> aStateChanges) {
        // A null or empty list logs at debug level and publishes nothing, so listeners never
        // receive an event with no changes.
        if (aStateChanges == null || aStateChanges.isEmpty()) {
            oLog.debug("Not triggering statechange event as there are no state changes");
            return;
        }

        EventBus.publish(new PresenceSessionStateChangeEvent(aStateChanges));

    }

    private String getTenantHash(PRThread aThread) {
        // Starts from the default shared tenant hash and switches to the requestor's own tenant
        // only on a multi-tenant system. The cast assumes the thread's requestor is an
        // IPRRequestor, otherwise it throws ClassCastException.
        String aTenantHash = TenantIdentifier.oDefaultShared.getTenantHash();
        if (isMultiTenantEnvironment()) {
            aTenantHash = ((IPRRequestor) aThread.getRequestor()).getTenantIdentifier().getTenantHash();
        }
        return aTenantHash;
    }

    /**
     * Adds the requestor's session to the presence store.
     *
     * @param aRequestor
     * @return result of the presence store replace operation
     */
    @Override
    public boolean addSession(IPRRequestor aRequestor) {
        PresencePreProcessInfo pppi = getPreProcessInfo(aRequestor);
        // Full name and user agent come from the requestor page, with the user agent read from the
        // nested HTTP request headers page.
        String fullName = aRequestor.getRequestorPage().getString("pyUserName");
        String userAgent = aRequestor.getRequestorPage().getString(".pyHTTPRequestHeaders.pyUserAgent");
        
        oLog.debug("addSession(): call invoked for operator: %s, tenantHash: %s, requestorId: %s", new Object[]{pppi.getOperatorId(), pppi.getTenantId(), aRequestor.getId()});
        pppi.setFullName(fullName);
        pppi.setUserAgent(userAgent);
        // Session operations pass null as the category argument to replace.
        return mPresenceDataGrid.replace(null, RecordProcessorFactory.Type.AddSession, pppi);
    }

    /**
     * Uses the session form of PresencePreProcessInfo, which carries the requestor id instead of
     * attribute maps.
     */
    private PresencePreProcessInfo getPreProcessInfo(IPRRequestor aRequestor) {
        String operatorId = getOperatorId(aRequestor);
        String tenantHash = getTenantHash(aRequestor);
        return new PresencePreProcessInfo(operatorId, aRequestor.getId(), tenantHash);
    }

    /**
     * Removes the requestor's session from the presence store.
     *
     * @param aRequestor
     */
    @Override
    public boolean removeSession(IPRRequestor aRequestor) {
        PresencePreProcessInfo presencePreProcessInfo = getPreProcessInfo(aRequestor);
        oLog.debug("removeSession(): call invoked for operator: %s, tenantHash: %s, requestorId: %s", new Object[]{presencePreProcessInfo.getOperatorId(), presencePreProcessInfo.getTenantId(), aRequestor.getId()});

        // Passing a new Exception makes the warning carry a stack trace that shows who removed the
        // session, logged whenever warn is enabled.
        if (oLog.isWarnEnabled()) {
            oLog.warn(new Exception(), "removeSession(): call invoked for operator: %s, tenantHash: %s, requestorId: %s", new Object[]{presencePreProcessInfo.getOperatorId(), presencePreProcessInfo.getTenantId(), aRequestor.getId()});
        }

        return mPresenceDataGrid.replace(null,
                RecordProcessorFactory.Type.RemoveSession, presencePreProcessInfo);
    }

    @Override
    public boolean activateSession(IPRRequestor aRequestor) {
        PresencePreProcessInfo presencePreProcessInfo = getPreProcessInfo(aRequestor);
        String fullName = aRequestor.getRequestorPage().getString("pyUserName");
        String userAgent = aRequestor.getRequestorPage().getString(".pyHTTPRequestHeaders.pyUserAgent");
        
        presencePreProcessInfo.setFullName(fullName);
        presencePreProcessInfo.setUserAgent(userAgent);
        // Activation sends the same name and user agent details as addSession, plus the ACTIVE
        // state for the record.
        presencePreProcessInfo.setStateToBeUpdated(PresenceRecord.State.ACTIVE);
        return mPresenceDataGrid.replace(null,
                RecordProcessorFactory.Type.ActivateSession, presencePreProcessInfo);
    }

    @Override
    public boolean updateSession(IPRRequestor aRequestor,
            PresenceRecord.State aState, boolean aIsPassivated) {
        PresencePreProcessInfo presencePreProcessInfo = getPreProcessInfo(aRequestor);
        oLog.debug("updateSession(): call invoked for operator: %s, tenantHash: %s, requestorId: %s", new Object[]{presencePreProcessInfo.getOperatorId(), presencePreProcessInfo.getTenantId(), aRequestor.getId()});
        
        // A stack trace is logged only for passivated updates, and only while warn logging is
        // enabled.
        if (oLog.isWarnEnabled() && aIsPassivated) {
            oLog.warn(new Exception(), "updateSession(): call invoked for operator: %s, tenantHash: %s, requestorId: %s", new Object[]{presencePreProcessInfo.getOperatorId(), presencePreProcessInfo.getTenantId(), aRequestor.getId()});
        }
        presencePreProcessInfo.setStateToBeUpdated(aState);
        presencePreProcessInfo.setIsPassivated(aIsPassivated);
        return mPresenceDataGrid.replace(null,
                RecordProcessorFactory.Type.UpdateSession, presencePreProcessInfo);
    }

    @Override
    public void cleanupExpiredPassivatedSessions(List<String> cleanedRequestorIds) {
        oLog.debug("cleanupExpiredPassivatedSessions(): call invoked for list of : %s", new Object[]{cleanedRequestorIds});

        mPresenceDataGrid.cleanupExpiredPassivatedSessions(cleanedRequestorIds);
    }

    /**
     * Always uses the requestor's tenant identifier, with no multi-tenant check, unlike the
     * thread-based overload above. Because it is protected, a subclass can override it.
     */
    protected String getTenantHash(IPRRequestor aRequestor) {
        return aRequestor.getTenantIdentifier().getTenantHash();
    }

    protected String getOperatorId(IPRRequestor aRequestor) {
        // Lower-casing makes the same operator key match across differently cased ids, using the
        // default locale. The pxUserIdentifier property must be present, or toLowerCase throws
        // NullPointerException.
        return aRequestor.getRequestorPage().getString("pxUserIdentifier").toLowerCase();
    }

    @Override
    public boolean updateSessionStateToDisconnected(String disconnectedRequestorId, String aOperatorID, String aTenantId) {
        oLog.debug("Call invoked for requestorId: %s", new Object[]{disconnectedRequestorId});
        // The state change is recorded against this node's id together with the given requestor,
        // operator and tenant.
        return mPresenceDataGrid.updateStateToDisconnected(disconnectedRequestorId,
                aOperatorID, aTenantId, mNodeId);
    }

    public boolean isMultiTenantEnvironment() {
        return mMultiTenantSystem;
    }

    @Override
    public void deletePresenceRecord(String operatorId) {
        oLog.debug("deletePresenceRecord() on operator %s", new Object[]{operatorId});
        // The grid returns the session state changes caused by the deletion, and they are handed
        // to PresenceEventPublishUtility to publish.
        List<IPresenceSessionStateChange> stateChanges = mPresenceDataGrid.deletePresenceRecord(operatorId);
        PresenceEventPublishUtility.triggerSessionStateChangeEvent(stateChanges);

    }

    @Override
    public boolean clearCustomAttributes(String aOperatorId, String aCustomCategoryName) {
        PRThread aThread = ThreadContainer.get();
        if (null == aThread) {
            throw new PresenceRuntimeException("Thread Container is null");
        }
        // Like setAttributes, this needs a bound thread to resolve the tenant before the grid
        // clears the category.
        return mPresenceDataGrid.clearAttributes(aOperatorId, getTenantHash(aThread), aCustomCategoryName);

    }

    @Override
    public boolean setAttributes(String aOperatorId,
            ClipboardPage aCustomAttributesClipboardPage) throws PresenceException {
        PRThread aThread = ThreadContainer.get();
        if (null == aThread) {
            throw new PresenceRuntimeException("Thread Container is null");
        }
        return mPresenceDataGrid.setAttributes(aOperatorId, getTenantHash(aThread), aCustomAttributesClipboardPage);
    }

    @Override
    public boolean updateSessionOnReconnect(String aRequestorId, String aOperatorID, String aTenantHash) {
        // Reconnection is also stamped with this node's id. No thread is needed, because the
        // caller supplies the tenant hash.
        return mPresenceDataGrid.updateSessionOnReconnect(aRequestorId, aOperatorID, aTenantHash, mNodeId);
    }

    @Override
    public void removeAllActiveSessionsFromNonActiveNodes(List<String> oldNodes, List<String> currentNodes) {
        oLog.debug("removeAllActiveSession(): call invoked, oldNodes: %s, currentNodes: %s", new Object[]{oldNodes, currentNodes});
        mPresenceDataGrid.removeAllActiveSessionsFromNonActiveNodes(oldNodes, currentNodes);

    }

    @Override
    public void clearPresenceSessionsOfNonActiveNodes(List<String> currentNodeIds) {
        oLog.debug("clearPresenceSessionsOfNonActiveNodes(): call invoked currentNodeIds: %s", new Object[]{currentNodeIds});
        mPresenceDataGrid.clearPresenceSessionsOfNonActiveNodes(currentNodeIds);
    }

    @Override
    public void clearPresenceSessions(String nodeId) {
        oLog.debug("clearPresenceSessions(): call invoked NodeId: %s", new Object[]{nodeId});
        // Removes the presence sessions recorded for the given node id, which need not be this
        // node.
        mPresenceDataGrid.clearSessions(nodeId);
    }

}
