// Stand-in for the engine's requestor: its id, its parameters and authentication state; its thread
// is the current engine thread. Ending it runs what its owner asked for (the session provider forgets it).
package com.lanritec.stubs.engine;

import com.lanritec.pegarules.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.exec.external.util.TenantIdentifier;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestorForModules;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.pegarules.session.external.mgmt.authentication.IAuthenticationState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EngineRequestor implements IPRRequestorForModules {
    private final String id;
    private final Runnable onDestroy;
    private final Map<String, String> parameters = new ConcurrentHashMap<>();
    private volatile IAuthenticationState authenticationState;

    public EngineRequestor(String aId, Runnable aOnDestroy) {
        id = aId;
        onDestroy = aOnDestroy;
    }

    /** No data page definitions are loaded in the stand-in. */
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
        return (IPRThread) ThreadContainer.get();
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
        onDestroy.run();
    }

    /** The stand-in's requestors run in the shared tenant. */
    @Override
    public String getTenantIDHash() {
        return TenantIdentifier.oDefaultShared.getTenantHash();
    }
}
