// Stand-in for the engine's status of an indexing request.
package com.lanritec.pegarules.priv.search.nextgen;

public interface RequestStatus {
    enum State { INITIALIZED, READY, RUNNING, COMPLETED, FAILED, CANCELLED }
}
