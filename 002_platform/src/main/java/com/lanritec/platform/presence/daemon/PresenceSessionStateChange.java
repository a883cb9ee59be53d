/*
 * Records one requestor's state transition and reduces it to its effect on the count of active
 * sessions.
 */
package com.lanritec.platform.presence.daemon;

import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.platform.presence.IPresenceSessionStateChange;

/**
 * A requestor's session moved from one state to another.
 */
public class PresenceSessionStateChange implements IPresenceSessionStateChange {
    private final String mRequestorId;
    private final PresenceRecord.State mFrom;
    private final PresenceRecord.State mTo;

    public PresenceSessionStateChange(String aRequestorId, PresenceRecord.State aFrom, PresenceRecord.State aTo) {
        mRequestorId = aRequestorId;
        mFrom = aFrom;
        mTo = aTo;
    }

    public String getRequestorId() {
        return mRequestorId;
    }

    @Override
    public int getStateChange() {
        // Only ACTIVE matters, and == on the enum is safe for null. Example: ACTIVE to OFFLINE
        // gives -1, null to ACTIVE gives 1, OFFLINE to OFFLINE gives 0.
        boolean wasActive = PresenceRecord.State.ACTIVE == mFrom;
        boolean isActive = PresenceRecord.State.ACTIVE == mTo;
        return wasActive == isActive ? 0 : isActive ? 1 : -1;
    }
}
