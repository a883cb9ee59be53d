package com.lanritec.platform.presence.datastore.database;

import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.platform.presence.PresencePreProcessInfo;
import com.lanritec.platform.presence.RecordProcessorFactory;
import com.lanritec.platform.presence.daemon.PresenceSessionStateChange;
import com.lanritec.platform.presence.recordprocessors.PresenceEventPublishUtility;

import java.util.Collections;

/**
 * Applies one change to a session record: add and activate make it ACTIVE on this node (a new
 * session takes the operator, requestor and device), update sets the given state and passivation of
 * a stored session, remove marks a stored session for deletion. After the change is stored,
 * postProcess publishes the session's state change and the operator's standard presence event.
 */
public class RecordProcessorDatabase {
    private final RecordProcessorFactory.Type mType;
    private final PresencePreProcessInfo mInfo;
    private final String mNodeId;
    private String mRequestorId;
    private String mOperatorId;
    private PresenceRecord.State mOldState;
    private PresenceRecord.State mNewState;

    public RecordProcessorDatabase(RecordProcessorFactory.Type aType, PresencePreProcessInfo aInfo, String aNodeId) {
        mType = aType;
        mInfo = aInfo;
        mNodeId = aNodeId;
    }

    /** Changes the record; false when there is nothing to store. */
    public boolean process(SessionRecord aRecord) {
        boolean isNew = aRecord.getRequestorID() == null;
        mOldState = isNew ? PresenceRecord.State.OFFLINE : aRecord.getState();
        switch (mType) {
            case AddSession:
            case ActivateSession:
                if (isNew) {
                    aRecord.setRequestorID(mInfo.getRequestorId());
                    aRecord.setOperatorID(mInfo.getOperatorId());
                    aRecord.setTenantId(mInfo.getTenantId());
                    aRecord.setDevice(mInfo.getUserAgent());
                }
                aRecord.setState(PresenceRecord.State.ACTIVE);
                aRecord.setNodeId(mNodeId);
                aRecord.setIsPassivated(false);
                break;
            case UpdateSession:
                if (isNew || mInfo.getStateToBeUpdated() == null) {
                    return false;
                }
                aRecord.setState(mInfo.getStateToBeUpdated());
                aRecord.setIsPassivated(mInfo.isPassivated());
                break;
            case RemoveSession:
                if (isNew) {
                    return false;
                }
                aRecord.setState(PresenceRecord.State.OFFLINE);
                break;
            default:
                return false;
        }
        mRequestorId = aRecord.getRequestorID();
        mOperatorId = aRecord.getOperatorID();
        mNewState = aRecord.getState();
        return true;
    }

    public void postProcess() {
        if (mOldState != mNewState) {
            PresenceEventPublishUtility.triggerSessionStateChangeEvent(
                    Collections.singletonList(new PresenceSessionStateChange(mRequestorId, mOldState, mNewState)));
        }
        PresenceEventPublishUtility.triggerPublishForStandardEvent(mOperatorId, mInfo.getTenantId());
    }
}
