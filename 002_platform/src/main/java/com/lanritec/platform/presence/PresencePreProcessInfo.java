/*
 * Carries the inputs of one presence change to the record processors. The three ids are fixed at
 * construction. The session-only values (full name, user agent, target state and passivation) are
 * filled in through setters afterwards. The attribute constructor sets the two maps and the
 * overwrite flag and leaves the requestor id null.
 */
package com.lanritec.platform.presence;

import com.lanritec.pegarules.pub.presence.PresenceRecord;

import java.util.Map;

/**
 * What a presence change needs: the operator, requestor and tenant, and for sessions the user's
 * name, agent and the state to set; for attributes the values.
 */
public class PresencePreProcessInfo {
    private final String mOperatorId;
    private final String mRequestorId;
    private final String mTenantId;
    private Map<String, String> mCustomAttributes;
    private Map<String, String> mStandardAttributes;
    private boolean mOverwrite;
    private String mFullName;
    private String mUserAgent;
    /**
     * Null until set; RecordProcessorDatabase then returns false for an UpdateSession and stores
     * nothing.
     */
    private PresenceRecord.State mStateToBeUpdated;
    /**
     * Defaults to false, so an update that never calls setIsPassivated stores the session as not
     * passivated.
     */
    private boolean mIsPassivated;

    public PresencePreProcessInfo(String aOperatorId, String aRequestorId, String aTenantId) {
        mOperatorId = aOperatorId;
        mRequestorId = aRequestorId;
        mTenantId = aTenantId;
    }

    public PresencePreProcessInfo(String aOperatorId, String aTenantId, Map<String, String> aCustomAttributes,
            Map<String, String> aStandardAttributes, boolean aOverwrite) {
        // Chains with a null requestor id, so getRequestorId returns null for attribute changes.
        this(aOperatorId, null, aTenantId);
        mCustomAttributes = aCustomAttributes;
        mStandardAttributes = aStandardAttributes;
        mOverwrite = aOverwrite;
    }

    public String getOperatorId() {
        return mOperatorId;
    }

    public String getRequestorId() {
        return mRequestorId;
    }

    public String getTenantId() {
        return mTenantId;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String aFullName) {
        mFullName = aFullName;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public void setUserAgent(String aUserAgent) {
        mUserAgent = aUserAgent;
    }

    public PresenceRecord.State getStateToBeUpdated() {
        return mStateToBeUpdated;
    }

    public void setStateToBeUpdated(PresenceRecord.State aState) {
        mStateToBeUpdated = aState;
    }

    public boolean isPassivated() {
        return mIsPassivated;
    }

    public void setIsPassivated(boolean aIsPassivated) {
        mIsPassivated = aIsPassivated;
    }
}
