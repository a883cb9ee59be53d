/*
 * A Guava Predicate that is true for a non-null session whose requestor id equals the given one.
 * The given id must not be null, because equals is called on it for every non-null session.
 */
package com.lanritec.platform.presence;

import com.google.common.base.Predicate;
import com.lanritec.pegarules.pub.presence.PresenceRecord;

/**
 * Accepts the session of one requestor.
 */
public class FilterRequestorId implements Predicate<PresenceRecord.Session> {
    private final PresenceLifeCycleEventManager mManager;
    private final String mRequestorId;

    public FilterRequestorId(PresenceLifeCycleEventManager aManager, String aRequestorId) {
        mManager = aManager;
        mRequestorId = aRequestorId;
    }

    @Override
    public boolean apply(PresenceRecord.Session aSession) {
        return aSession != null && mRequestorId.equals(aSession.getRequestorId());
    }
}
