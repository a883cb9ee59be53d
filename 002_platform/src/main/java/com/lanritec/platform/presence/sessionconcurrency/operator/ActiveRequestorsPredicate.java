package com.lanritec.platform.presence.sessionconcurrency.operator;

import com.lanritec.pegarules.pub.presence.PresenceRecord;

import org.apache.commons.collections4.Predicate;

/**
 * Accepts the active sessions of an operator that count against its limit: not the current
 * requestor's own, and not one whose browser has disconnected.
 */
public class ActiveRequestorsPredicate implements Predicate<PresenceRecord.Session> {
    private final ConcurrentSessionServiceImpl mService;
    private final String mCurrentRequestorId;

    public ActiveRequestorsPredicate(ConcurrentSessionServiceImpl aService, String aCurrentRequestorId) {
        mService = aService;
        mCurrentRequestorId = aCurrentRequestorId;
    }

    @Override
    public boolean evaluate(PresenceRecord.Session aSession) {
        return aSession != null && PresenceRecord.State.ACTIVE == aSession.getState() && !aSession.getRequestorId().equals(mCurrentRequestorId)
                && !mService.isBrowserDisconnected(aSession.getRequestorId());
    }
}
