/*
 * Holds an operator-level presence row, built either from a StringMap row or from plain values.
 * The constructors chain, so a state given as text is parsed once, through
 * PresenceRecord.State.fromString, before reaching the field-setting constructor.
 */
package com.lanritec.platform.presence.datastore.database;

import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.pegarules.pub.presence.PresenceStandardAttributes;
import com.lanritec.pegarules.pub.util.StringMap;

/**
 * An operator's presence: the operator, its state and the time of its first log-in.
 */
public class OperatorRecord {
    private String mOperatorID;
    private PresenceRecord.State mState;
    /**
     * Kept as the stored text; it is never parsed into a time here.
     */
    private String mLoggedInTime;

    /**
     * Reads the three columns named by PresenceStandardAttributes and hands them to the string
     * constructor.
     */
    public OperatorRecord(StringMap aRow) {
        this(aRow.getString(PresenceStandardAttributes.OPERATOR_ID.getColumnName()), aRow.getString(PresenceStandardAttributes.STATE.getColumnName()),
                aRow.getString(PresenceStandardAttributes.LOGGED_IN_TIME.getColumnName()));
    }

    /**
     * Converts the state text to the enum; what fromString returns for null or unknown text is
     * decided by PresenceRecord.
     */
    public OperatorRecord(String aOperatorID, String aState, String aLoggedInTime) {
        this(aOperatorID, PresenceRecord.State.fromString(aState), aLoggedInTime);
    }

    public OperatorRecord(String aOperatorID, PresenceRecord.State aState, String aLoggedInTime) {
        mOperatorID = aOperatorID;
        mState = aState;
        mLoggedInTime = aLoggedInTime;
    }

    public String getOperatorID() {
        return mOperatorID;
    }

    public void setOperatorID(String aOperatorID) {
        mOperatorID = aOperatorID;
    }

    public PresenceRecord.State getState() {
        return mState;
    }

    public void setState(PresenceRecord.State aState) {
        mState = aState;
    }

    public String getLoggedInTime() {
        return mLoggedInTime;
    }

    public void setLoggedInTime(String aLoggedInTime) {
        mLoggedInTime = aLoggedInTime;
    }
}
