// Stand-in for the engine's description of a saved or deleted instance.
package com.lanritec.pegarules.search.external.dispatcher;

public interface ChangeDescription {

    /** What happened to the instance. */
    enum DispatchedChangeType {
        SAVE, DELETE, UNKNOWN
    }

    DispatchedChangeType getChangeType();
}
