package com.lanritec.platform.pegamanagement.healthmonitor.notifications;

import com.lanritec.bushe.event.EventSubscriber;
import com.lanritec.pegarules.management.healthmonitor.HealthCheckResponse;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;

import org.apache.commons.lang3.StringUtils;

/**
 * Event handler associated with  health notification events
 * <p/>
 * The handler runs its check when an event is received and, if the check fails,
 * attaches a failed response to the event so that it can be recorded.
 *
 * @param <T>
 */
public abstract class HealthNotificationListener<T extends HealthNotification> implements  EventSubscriber {
    private  static final String VERSION = ModuleVersion.register("$Id: HealthMonitorServiceImpl.java$");
    private  static final LogHelper oLog = new LogHelper(HealthNotificationListener.class);

    public static final String NOTIFICATION_PREFIX ="N_";

    // constructor asserting testName cannot be blank
    public HealthNotificationListener(){

        // getTestName() runs here, before subclass fields are assigned, so it must not depend on
        // them. The check only runs when assertions are enabled.
        assert !StringUtils.isBlank(getTestName());
    }

    /**
     * invoked by event bus to notify receipt of event
     *
     * @param broadcastedEvent
     */
    @Override
    public final void onEvent(Object broadcastedEvent) {
        if(null == broadcastedEvent){
            oLog.warn("Received event is null");
            return ;
        }

        // The cast to T is unchecked. Any event that is not a HealthNotification fails here with
        // ClassCastException.
        T event = (T)(HealthNotification) broadcastedEvent;
        HealthCheckResponse.Status status = executeOnEvent(event);
        oLog.trace("Event  processing returned  status(%s) for  %s",status,broadcastedEvent.getClass().getCanonicalName());
        // if failed publish failed response with a  prefixed check name
        if (HealthCheckResponse.Status.FAILURE.equals(status)) {
            oLog.warnForced("Event processing returned failed status for  %s",broadcastedEvent.getClass().getCanonicalName());

            // A test named "Disk" is recorded under the check name "N_Disk".
            HealthCheckResponse response = new HealthCheckResponse(status, NOTIFICATION_PREFIX + getTestName(), null, null);
            // set it to event so that it can be published
            event.setResponse(response);
        } else if (event.getResponse() != null
                && (NOTIFICATION_PREFIX + getTestName()).equals(event.getResponse().getTestType())) {
            // Any non-failure status, including null, clears only this listener's own failed
            // response; a failure another listener attached to the event stays to be recorded.
            event.setResponse(null);
        }


    }



    /**
     * equals compares testName
     *
     * @param obj the reference object with which to compare.
     * @return
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HealthNotificationListener)) {
            return false;
        }
        // Listeners are equal when their test names match, even across different listener classes.
        // getTestName() must never return null, or this and hashCode throw.
        return this.getTestName().equals(((HealthNotificationListener) obj).getTestName());
    }

    @Override
    public int hashCode() {
        return this.getTestName().hashCode();
    }

    /**
     * Handler executes the actual event
     *
     * @param event
     * @return
     */
    public abstract HealthCheckResponse.Status executeOnEvent(T event);

    /**
     * TestName is the uniquely identifies the listener,used for equals()
     * @return
     */
    public abstract String getTestName();
}
