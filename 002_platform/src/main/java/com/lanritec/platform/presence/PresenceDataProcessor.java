/*
 * Declares the writes that the presence store accepts, grouped by what they key on. A requestor
 * keys the session life cycle (add, activate, update, remove); an operator id keys attribute
 * writes and record deletion; node ids key the sweeps of sessions left behind by nodes. Callers
 * pass either the engine's IPRRequestor or plain ids, and each implementation maps these onto
 * stored records.
 */
package com.lanritec.platform.presence;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.presence.PresenceException;
import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;

import java.util.List;
import java.util.Map;

/**
 * Turns requestor and attribute calls into changes of the presence data grid.
 */
public interface PresenceDataProcessor {
    /**
     * Takes the custom category's attributes and the standard attributes as two separate
     * name-to-value maps. How aOverwrite is applied is left to the implementation.
     */
    boolean setAttributes(String aOperatorId, String aCustomCategoryName, Map<String, String> aCustomAttributeNameAndValues,
            Map<String, String> aStandardAttributeNameAndValues, boolean aOverwrite);

    boolean addSession(IPRRequestor aRequestor);

    boolean removeSession(IPRRequestor aRequestor);

    boolean activateSession(IPRRequestor aRequestor);

    boolean updateSession(IPRRequestor aRequestor, PresenceRecord.State aState, boolean aIsPassivated);

    void cleanupExpiredPassivatedSessions(List<String> aCleanedRequestorIds);

    boolean updateSessionStateToDisconnected(String aDisconnectedRequestorId, String aOperatorID, String aTenantId);

    void deletePresenceRecord(String aOperatorId);

    boolean clearCustomAttributes(String aOperatorId, String aCustomCategoryName);

    /**
     * The clipboard-page overload is the only write here that declares PresenceException.
     */
    boolean setAttributes(String aOperatorId, ClipboardPage aCustomAttributesClipboardPage) throws PresenceException;

    boolean updateSessionOnReconnect(String aRequestorId, String aOperatorID, String aTenantHash);

    void removeAllActiveSessionsFromNonActiveNodes(List<String> aOldNodes, List<String> aCurrentNodes);

    void clearPresenceSessionsOfNonActiveNodes(List<String> aCurrentNodeIds);

    void clearPresenceSessions(String aNodeId);
}
