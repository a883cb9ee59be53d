/*
 * A commons-collections Predicate on presence sessions: evaluate is true only for a non-null
 * session in state ACTIVE whose node id equals the one given. A null node id matches no session.
 */
package com.lanritec.platform.presence;

import com.lanritec.pegarules.pub.presence.PresenceRecord;

import org.apache.commons.collections4.Predicate;

/**
 * Accepts the ACTIVE sessions of one node.
 */
public class FilterActiveSession implements Predicate<PresenceRecord.Session> {
    private final PresenceServiceImpl mService;
    private final String mNodeId;

    public FilterActiveSession(PresenceServiceImpl aService, String aNodeId) {
        mService = aService;
        mNodeId = aNodeId;
    }

    @Override
    public boolean evaluate(PresenceRecord.Session aSession) {
        return aSession != null && PresenceRecord.State.ACTIVE == aSession.getState() && mNodeId != null && mNodeId.equals(aSession.getNodeId());
    }
}
