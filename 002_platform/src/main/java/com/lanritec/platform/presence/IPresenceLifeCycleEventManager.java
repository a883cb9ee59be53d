/*
 * Declares, as an interface only, how requestor life-cycle events and node changes become changes
 * to presence sessions. Requestor events add, activate, update or remove a session. The node
 * methods drop the sessions of nodes that are no longer active, given either the old and current
 * node lists, only the current active nodes, or a single node id.
 */
package com.lanritec.platform.presence;

import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.pegarules.session.external.requestor.RequestorLifeCycleEvent;

import java.util.List;

/**
 * Applies requestor and node life-cycle events to the presence sessions.
 */
public interface IPresenceLifeCycleEventManager {
    void updateTrackerOrReconnectSession(String aRequestorId, String aOperatorID, String aTenantHash);

    boolean updateSessiontoDisconnectedIfIdle(String aRequestorId, String aOperatorID, String aTenantID);

    void addSession(RequestorLifeCycleEvent aPresenceLifeCycleEvent);

    void activateSession(RequestorLifeCycleEvent aPresenceLifeCycleEvent);

    void removeAllActiveSessionsFromNonActiveNodes(List<String> aOldNodes, List<String> aCurrentNodes);

    void clearPresenceSessionsOfNonActiveNodes(List<String> aCurrentActiveNodes);

    void clearPresenceSessionsFromNode(String aNodeId);

    void cleanupExpiredPassivatedSessions(List<String> aCleanedupRequestorIds);

    void deletePresenceRecords(List<String> aOperators);

    void removeSession(RequestorLifeCycleEvent aPresenceLifeCycleEvent);

    /**
     * Takes the new PresenceRecord.State and whether the session is passivated.
     */
    void updateSession(RequestorLifeCycleEvent aPresenceLifeCycleEvent, PresenceRecord.State aState, boolean aIsPassivated);
}
