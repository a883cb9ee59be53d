package com.lanritec.platform.diagnostic;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.diagnostic.event.Event;

/**
 * Publishes the node's diagnostic events to the distributed diagnostics log.
 */
public class Diagnostic {
    private static final LogHelper oLog = new LogHelper("DistributedDiagnostics");

    public void publish(Event aEvent) {
        oLog.infoForced("%s", aEvent);
    }
}
