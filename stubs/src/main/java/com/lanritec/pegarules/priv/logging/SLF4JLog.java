// Stand-in for the engine's SLF4J logging helpers: the marker that forces a line out whatever the logger's level.
package com.lanritec.pegarules.priv.logging;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public final class SLF4JLog {
    public static final Marker FORCE_LOGGING_MARKER = MarkerFactory.getMarker("FORCE_LOGGING");

    private SLF4JLog() {
    }
}
