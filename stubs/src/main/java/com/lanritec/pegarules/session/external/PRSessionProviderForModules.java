// Stand-in for the engine's session provider as modules see it: the node's tenants and its
// requestors by id. A requestor's thread is the current engine thread. doWithRequestorLocked runs a
// task on a known requestor under its monitor, at once (the stand-in has no waits, lock timeouts or
// options; the tenant is the requestor's own).
package com.lanritec.pegarules.session.external;

import com.lanritec.pegarules.exec.external.util.TenantIdentifier;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.pegarules.session.external.mgmt.authentication.IAuthenticationState;
import com.lanritec.pegarules.session.external.mgmt.util.TenantInformationCache;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PRSessionProviderForModules {
    /** Work done with a locked requestor. */
    public interface RequestorTask {
        String run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object aInputs, Object aInfo);
    }

    private final class Requestor implements IPRRequestor {
        private final String id;
        private final Map<String, String> parameters = new ConcurrentHashMap<>();
        private volatile IAuthenticationState authenticationState;

        Requestor(String aId) {
            id = aId;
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
            requestors.remove(id);
        }
    }

    private final TenantInformationCache tenants = new TenantInformationCache();
    private final Map<String, IPRRequestor> requestors = new ConcurrentHashMap<>();

    public TenantInformationCache getTenantInformationCache() {
        return tenants;
    }

    /** A new requestor of the type (its id starts with the type's letter). */
    public IPRRequestor createRequestor(String aType) {
        Requestor requestor = new Requestor(aType.substring(0, 1).toUpperCase() + UUID.randomUUID().toString().replace("-", "").toUpperCase());
        requestors.put(requestor.getRequestorId(), requestor);
        return requestor;
    }

    /** The live requestor of the id, or null. */
    public IPRRequestor getRequestor(String aRequestorId) {
        return requestors.get(aRequestorId);
    }

    /** Runs the task on the requestor of the id under its lock; null when no such requestor lives. */
    public String doWithRequestorLocked(String aRequestorId, int aWaitSeconds, long aTimeout, Object aBase1, Object aBase2, Object aInputs,
            Object aInfo, RequestorTask aTask, boolean aOption1, boolean aOption2, TenantIdentifier aTenant) {
        IPRRequestor requestor = requestors.get(aRequestorId);
        if (requestor == null) {
            return null;
        }
        synchronized (requestor) {
            return aTask.run(requestor, aBase1, aBase2, aInputs, aInfo);
        }
    }
}
