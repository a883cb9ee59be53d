// Stand-in for the engine's dispatcher of a change that another node reported.
package com.lanritec.pegarules.search.external.dispatcher;

public interface RemoteChangeDispatcher {

    void dispatchRemoteChange(RemoteDispatchedChange change);
}
