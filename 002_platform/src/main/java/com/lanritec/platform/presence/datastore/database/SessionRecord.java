/*
 * Maps one session row, read from a StringMap by column name, onto a mutable record that
 * RecordProcessorDatabase edits before it is stored. Blank strings become null at load time, so
 * callers only test for null. A null requestor id is how RecordProcessorDatabase tells a new
 * session from a stored one.
 */
package com.lanritec.platform.presence.datastore.database;

import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.pegarules.pub.presence.PresenceStandardAttributes;
import com.lanritec.pegarules.pub.util.StringMap;

/**
 * A row of the session table (Data-OperatorPresence-Session): one requestor's session of an
 * operator. A record built from an empty row has no requestor id: the session is not stored yet.
 */
public class SessionRecord {
    /**
     * These two fields are package-private, unlike the rest, so code in this package can read and
     * write them without the accessors.
     */
    String mOperatorID;
    PresenceRecord.State mState;
    private String mRequestorID;
    private String mNodeId;
    private String mDevice;
    private boolean mIsPassivated;
    private String mTenantId;

    public SessionRecord(StringMap aRow) {
        // The operator id comes from the standard attribute column; the other columns are named by
        // constants on PresenceDatabaseDAO.
        mOperatorID = blankToNull(aRow.getString(PresenceStandardAttributes.OPERATOR_ID.getColumnName()));
        mRequestorID = blankToNull(aRow.getString(PresenceDatabaseDAO.sRequestorId));
        // State is not passed through blankToNull; an empty string goes to fromString as it is.
        mState = PresenceRecord.State.fromString(aRow.getString(PresenceDatabaseDAO.sState));
        mNodeId = blankToNull(aRow.getString(PresenceDatabaseDAO.sNodeId));
        mDevice = blankToNull(aRow.getString(PresenceDatabaseDAO.sDevice));
        // Missing text, or any text other than "true" (case ignored), means not passivated.
        mIsPassivated = Boolean.parseBoolean(aRow.getString(PresenceDatabaseDAO.sIsPassivated));
        mTenantId = blankToNull(aRow.getString(PresenceDatabaseDAO.sTenantID));
    }

    /**
     * Only null and isEmpty are checked. Example: "" and null both give null, while " " is kept as
     * a one-space string.
     */
    private static String blankToNull(String aValue) {
        return aValue == null || aValue.isEmpty() ? null : aValue;
    }

    public String getOperatorID() {
        return mOperatorID;
    }

    public void setOperatorID(String aOperatorID) {
        mOperatorID = aOperatorID;
    }

    public String getRequestorID() {
        return mRequestorID;
    }

    public void setRequestorID(String aRequestorID) {
        mRequestorID = aRequestorID;
    }

    public PresenceRecord.State getState() {
        return mState;
    }

    public void setState(PresenceRecord.State aState) {
        mState = aState;
    }

    public String getNodeId() {
        return mNodeId;
    }

    public void setNodeId(String aNodeId) {
        mNodeId = aNodeId;
    }

    public String getDevice() {
        return mDevice;
    }

    public void setDevice(String aDevice) {
        mDevice = aDevice;
    }

    public boolean getIsPassivated() {
        return mIsPassivated;
    }

    public void setIsPassivated(boolean aIsPassivated) {
        mIsPassivated = aIsPassivated;
    }

    public String getTenantId() {
        return mTenantId;
    }

    public void setTenantId(String aTenantId) {
        mTenantId = aTenantId;
    }

    @Override
    public String toString() {
        // Shows operator, requestor, state and node only; device, passivation and tenant are left
        // out.
        return "SessionRecord[" + mOperatorID + ", " + mRequestorID + ", " + mState + ", " + mNodeId + "]";
    }
}
