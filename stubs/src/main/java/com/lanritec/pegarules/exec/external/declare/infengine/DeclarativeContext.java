// Stand-in for the engine's declarative context of a thread: the declarative work (declare expressions)
// that is pending on its pages.
package com.lanritec.pegarules.exec.external.declare.infengine;

import java.util.ArrayList;
import java.util.List;

public class DeclarativeContext {
    private final List<String> pending = new ArrayList<>();

    /** Records pending declarative work by the name of its target. */
    public synchronized void add(String aTarget) {
        pending.add(aTarget);
    }

    /** Drops the pending declarative work. */
    public synchronized void clear() {
        pending.clear();
    }
}
