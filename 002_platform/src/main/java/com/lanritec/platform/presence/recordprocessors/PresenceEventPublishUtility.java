/*
 * Static helpers that build presence events and post them directly to EventBus;
 * RecordProcessorDatabase.postProcess calls them after a session change. The standard-event helper
 * is a fixed-argument shortcut over triggerPresencePublishEvent.
 */
package com.lanritec.platform.presence.recordprocessors;

import com.lanritec.bushe.event.EventBus;
import com.lanritec.platform.presence.IPresenceSessionStateChange;
import com.lanritec.platform.presence.daemon.PresenceSessionStateChangeEvent;
import com.lanritec.platform.presence.listener.PresencePublishEvent;
import com.lanritec.platform.presence.listener.PresencePublishEventListener;

import java.util.List;

/**
 * Publishes the presence events on the EventBus: session state changes, and changes of an
 * operator's attributes.
 */
public final class PresenceEventPublishUtility {
    private PresenceEventPublishUtility() {
    }

    /** Publishes nothing for no changes. */
    public static void triggerSessionStateChangeEvent(List<IPresenceSessionStateChange> aStateChanges) {
        // Null and empty lists both return without publishing, so subscribers never receive an
        // empty batch.
        if (aStateChanges != null && !aStateChanges.isEmpty()) {
            EventBus.publish(new PresenceSessionStateChangeEvent(aStateChanges));
        }
    }

    public static void triggerPresencePublishEvent(String aOperatorId, String aTenantHash, String aCategory, boolean aStandardChanged,
            boolean aCustomChanged) {
        // Builds a new event on each call, always with the PUBLISH type.
        EventBus.publish(new PresencePublishEvent.Builder().setCategory(aCategory).setOperatorId(aOperatorId).setTenantHash(aTenantHash)
                .setStandardStatus(aStandardChanged).setCustomStatus(aCustomChanged)
                .setPresenceEventType(PresencePublishEventListener.PublishPresenceEvent.PUBLISH).build());
    }

    /** The operator's standard attributes (its state) changed. */
    public static void triggerPublishForStandardEvent(String aOperatorId, String aTenantHash) {
        // Example: operator "X" in tenant "T" publishes category "Standard" with the standard flag
        // true and the custom flag false.
        triggerPresencePublishEvent(aOperatorId, aTenantHash, "Standard", true, false);
    }
}
