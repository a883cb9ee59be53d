/*
 * Watches system setting changes and reacts only to the blacklisted presence operators setting
 * owned by the Pega-Engine ruleset. When that setting changes, it publishes a
 * CLEANUP_BLACKLIST_OPERATORS requestor life-cycle event on the static EventBus. No state is kept
 * between events.
 */
package com.lanritec.platform.presence.listener;

import com.lanritec.bushe.event.EventBus;
import com.lanritec.pegarules.exec.external.basic.SystemSettingsChangeEvent;
import com.lanritec.pegarules.exec.external.basic.SystemSettingsChangeEventListener;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.session.external.requestor.RequestorLifeCycleEvent;

public class PresenceBlacklistOperatorsEventListener implements SystemSettingsChangeEventListener
{
    private static final String VERSION = ModuleVersion.register("$Id: $");

    static final LogHelper oLog = new LogHelper(PresenceBlacklistOperatorsEventListener.class);

    @Override
    public void onEvent(SystemSettingsChangeEvent noteChangeEvent)
    {
        // Both matches ignore case. The literals are on the left, so a null purpose or owning
        // ruleset gives false rather than a NullPointerException.
        if ("operatorpresence/blacklisted/operators".equalsIgnoreCase(noteChangeEvent.getPurpose()) 
                && "Pega-Engine".equalsIgnoreCase(noteChangeEvent.getOwningRuleset()))                
        {
            oLog.debug("Triggering Requestor lifecucle event to remove the operator from Presence");
            EventBus.publish(new RequestorLifeCycleEvent(RequestorLifeCycleEvent.EventType.CLEANUP_BLACKLIST_OPERATORS));
        }
    }
}
