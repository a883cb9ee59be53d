/*
 * Subscribes to requestor life-cycle events and routes each one to PresenceLifeCycleEventManager
 * by event type. The blacklist cleanup event is handled first and needs no requestor. Every other
 * event is dropped unless its requestor authenticated with a non-blank user name that
 * OperatorPresenceUtils does not report as blacklisted. Event types other than the five handled
 * ones are ignored.
 */
package com.lanritec.platform.presence.listener;

import com.google.inject.Inject;
import com.lanritec.bushe.event.EventSubscriber;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.requestor.RequestorLifeCycleEvent;
import com.lanritec.platform.presence.OperatorPresenceUtils;
import com.lanritec.platform.presence.PresenceLifeCycleEventManager;

/**
 * Hands the engine's requestor life-cycle events to the presence life-cycle manager. Only
 * requestors authenticated as an operator that is not blacklisted have a presence session; a
 * blacklist change removes the blacklisted operators' records.
 */
public class PresenceStandardLifeCycleListener implements EventSubscriber {
    private static final LogHelper oLog = new LogHelper(PresenceStandardLifeCycleListener.class);

    private final PresenceLifeCycleEventManager mManager;
    private final OperatorPresenceUtils mPresenceUtils;

    @Inject
    public PresenceStandardLifeCycleListener(PresenceLifeCycleEventManager aManager, OperatorPresenceUtils aPresenceUtils) {
        mManager = aManager;
        mPresenceUtils = aPresenceUtils;
    }

    @Override
    public void onEvent(Object aEvent) {
        // The cast throws ClassCastException for any other event type, so this subscriber may only
        // receive RequestorLifeCycleEvent.
        RequestorLifeCycleEvent event = (RequestorLifeCycleEvent) aEvent;
        // Tested before the requestor is read, so the cleanup runs whatever requestor the event
        // carries.
        if (event.getEventType() == RequestorLifeCycleEvent.EventType.CLEANUP_BLACKLIST_OPERATORS) {
            mManager.deletePresenceRecords(mPresenceUtils.getBlacklistedOperators());
            return;
        }
        IPRRequestor requestor = event.getRequestor();
        // A null requestor gives a null operator id and the event is skipped. getAuthentication is
        // called without a null check.
        String operatorId = requestor == null ? null : requestor.getAuthentication().getUserName();
        // trim makes a user name of only spaces count as blank.
        if (operatorId == null || operatorId.trim().isEmpty() || mPresenceUtils.isOperatorBlacklisted(operatorId)) {
            oLog.debug("No presence session for requestor event %s", event.getEventType());
            return;
        }
        switch (event.getEventType()) {
            case ADD:
                mManager.addSession(event);
                break;
            case ACTIVATE:
                mManager.activateSession(event);
                break;
            case UPDATE:
                // Update passes the state and passivation flag carried by the event itself.
                mManager.updateSession(event, event.getState(), event.isPassivated());
                break;
            case REMOVE:
                mManager.removeSession(event);
                break;
            case DISCONNECT_IF_IDLE:
                // Unlike the other cases, this passes plain ids, with the tenant given as the
                // requestor's tenant id hash. The requestor is non-null here because the operator
                // id check above passed.
                mManager.updateSessiontoDisconnectedIfIdle(requestor.getId(), operatorId, requestor.getTenantIDHash());
                break;
            default:
                break;
        }
    }
}
