// Stand-in for the engine's requestor: its id, the thread it runs on, its parameters and
// authentication state. No data page definitions are loaded in the stand-in. Destroying it runs the
// owner's clean-up (the session provider forgets it).
package com.lanritec.stubs.engine;

import com.lanritec.pegarules.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.pegarules.session.external.mgmt.authentication.IAuthenticationState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class EngineRequestor implements IPRRequestor {
    private final String id;
    private final Supplier<IPRThread> thread;
    private final Consumer<String> onDestroy;
    private final Map<String, String> parameters = new ConcurrentHashMap<>();
    private volatile IAuthenticationState authenticationState;

    /**
     * @param aId        the requestor id
     * @param aThread    the requestor's thread
     * @param aOnDestroy run with the id when the requestor is destroyed
     */
    public EngineRequestor(String aId, Supplier<IPRThread> aThread, Consumer<String> aOnDestroy) {
        id = aId;
        thread = aThread;
        onDestroy = aOnDestroy;
    }

    @Override
    public DeclarativePageDefinition getDataPageDefinition(String aName, IPRThread aThread) {
        return null;
    }

    @Override
    public String getRequestorId() {
        return id;
    }

    @Override
    public IPRThread getThread() {
        return thread.get();
    }

    @Override
    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public IAuthenticationState getAuthenticationState() {
        return authenticationState;
    }

    @Override
    public void setAuthenticationState(IAuthenticationState aState) {
        authenticationState = aState;
    }

    @Override
    public void destroy() {
        onDestroy.accept(id);
    }
}
