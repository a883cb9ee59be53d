/*
 * Adds up the per-session deltas carried by each presence state-change event and, when the net
 * result is nonzero, passes that single total to the concurrent browser requestors service, so its
 * counter moves once per event instead of once per change. The service is injected at
 * construction, and onEvent expects every event it receives to be a
 * PresenceSessionStateChangeEvent.
 */
package com.lanritec.platform.presence.sessionconcurrency.system;

import com.google.inject.Inject;
import com.lanritec.bushe.event.EventSubscriber;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.session.external.concurrent.ConcurrentBrowserRequestorsService;
import com.lanritec.platform.presence.IPresenceSessionStateChange;
import com.lanritec.platform.presence.daemon.PresenceSessionStateChangeEvent;

import java.util.List;

public class ConcurrentBrowserRequestorStateChangeListener implements EventSubscriber {

  private static final String VERSION = ModuleVersion
          .register("$Id:$");
  private static final LogHelper oLog = new LogHelper(ConcurrentBrowserRequestorStateChangeListener.class);
  
  ConcurrentBrowserRequestorsService mConcurrentHttpSessionService;
  
  @Inject
  public ConcurrentBrowserRequestorStateChangeListener(ConcurrentBrowserRequestorsService aConcurrentHttpSessionService) {
    mConcurrentHttpSessionService = aConcurrentHttpSessionService; 
  }
  
  public void onEvent(Object aEvent) {
    // Any other event type delivered here would fail this cast with a ClassCastException.
    PresenceSessionStateChangeEvent event = (PresenceSessionStateChangeEvent)aEvent;
    List<IPresenceSessionStateChange> stateChanges = event.getStateChanges();
    int count = 0;
    for(IPresenceSessionStateChange entry: stateChanges){
      count += entry.getStateChange();
    }
    // Deltas that cancel out skip the update: changes of +1, +1 and -1 give 1 and one call, while
    // +1 and -1 give 0 and no call.
    if(count!=0){
      oLog.debug("Concurrent browser requestors event is triggred to add [%s] to the counter",new Object[]{count});
      mConcurrentHttpSessionService.updateSessionCount(count);
    }
    
  }

}
