/*
 * Mutable holder that pairs a session's last-touch time with its operator and tenant ids. Every
 * field has a setter, so an entry can be refreshed in place rather than replaced.
 */
package com.lanritec.platform.presence.daemon;

import org.joda.time.DateTime;

/**
 * The tracker's entry of a session: when it was last touched, its operator and tenant.
 */
public class OperatorInfo {
    /**
     * Joda-Time instant; setTouchTime overwrites it with no check that the new time is later.
     */
    private DateTime mTouchTime;
    private String mOperatorId;
    private String mTenantId;

    public OperatorInfo(DateTime aTouchTime, String aOperatorId, String aTenantId) {
        mTouchTime = aTouchTime;
        mOperatorId = aOperatorId;
        mTenantId = aTenantId;
    }

    public DateTime getTouchTime() {
        return mTouchTime;
    }

    public void setTouchTime(DateTime aTouchTime) {
        mTouchTime = aTouchTime;
    }

    public String getOperatorId() {
        return mOperatorId;
    }

    public void setOperatorId(String aOperatorId) {
        mOperatorId = aOperatorId;
    }

    public String getTenantId() {
        return mTenantId;
    }

    public void setTenantId(String aTenantId) {
        mTenantId = aTenantId;
    }
}
