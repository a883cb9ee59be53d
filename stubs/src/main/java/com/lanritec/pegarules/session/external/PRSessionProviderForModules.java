// Stand-in for the engine's session provider as the modules see it: the node singleton, whether
// the node is on the web tier, the batch utilities, the node's tenants and its requestors by id. A
// requestor's thread is the current engine thread. doWithRequestorLocked runs a task on a known
// requestor under its monitor, at once (the stand-in has no waits, lock timeouts or options; the
// tenant is the requestor's own).
package com.lanritec.pegarules.session.external;

import com.lanritec.pegarules.exec.external.util.TenantIdentifier;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.context.PegaNode;
import com.lanritec.pegarules.session.external.authorization.RequestDescriptor;
import com.lanritec.pegarules.session.external.mgmt.EngineRunnable;
import com.lanritec.pegarules.session.external.mgmt.IExecutable;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.pegarules.session.external.mgmt.IPRNode;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.mgmt.util.TenantInformationCache;
import com.lanritec.stubs.engine.EngineRequestor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

public class PRSessionProviderForModules {
    private final PegaNode node;
    private final BatchUtils batchUtils;

    @Inject
    public PRSessionProviderForModules(PegaNode aNode, BatchUtils aBatchUtils) {
        node = aNode;
        batchUtils = aBatchUtils;
    }

    public IPRNode getNodeSingleton() {
        return node;
    }

    public boolean isWebTier() {
        return node.isWebTier();
    }

    public BatchUtils getBatchUtils() {
        return batchUtils;
    }

    private RequestorUtils requestorUtils;

    /** The queue of batch activities: each runs on an async requestor thread of its own. */
    public synchronized RequestorUtils getRequestorUtils() {
        if (requestorUtils == null) {
            requestorUtils = new RequestorUtils(asyncThreads::get);
        }
        return requestorUtils;
    }

    private final TenantInformationCache tenants = new TenantInformationCache();
    private final Map<String, IPRRequestor> requestors = new ConcurrentHashMap<>();

    public TenantInformationCache getTenantInformationCache() {
        return tenants;
    }

    /** A new requestor of the type (its id starts with the type's letter). */
    public IPRRequestor createRequestor(String aType) {
        String id = aType.substring(0, 1).toUpperCase() + UUID.randomUUID().toString().replace("-", "").toUpperCase();
        IPRRequestor requestor = new EngineRequestor(id, aType, () -> requestors.remove(id));
        requestors.put(requestor.getRequestorId(), requestor);
        return requestor;
    }

    /** The thread's executable API: the engine thread is its own. */
    public PegaAPI getExecutableInstance(IPRThread aThread) {
        return (PegaAPI) aThread;
    }

    private final StartupJobUtils startupJobUtils = new StartupJobUtils();

    @Inject
    @javax.inject.Named("AsyncRequestor")
    private javax.inject.Provider<com.lanritec.pegarules.pub.context.PRThread> asyncThreads;

    /** A new requestor of the descriptor's type whose threads are async requestor threads (own transactions). */
    public IPRRequestor borrowRequestor(com.lanritec.pegarules.session.external.authorization.RequestDescriptor aDescriptor) {
        EngineRequestor requestor = (EngineRequestor) createRequestor(aDescriptor.getType().name());
        requestor.setThreadSource(asyncThreads::get);
        if (aDescriptor.getTenant() != null) {
            requestor.setTenantName(aDescriptor.getTenant().getTenantName());
        }
        return requestor;
    }

    /** A thread borrowed for work off a request: an async requestor thread (its own transaction); the descriptor may be null. */
    public com.lanritec.pegarules.pub.context.PRThread borrowThread(RequestDescriptor aDescriptor) {
        return asyncThreads.get();
    }

    /** A borrowed thread comes back: what it left uncommitted is rolled back. */
    public void returnThread(com.lanritec.pegarules.pub.context.PRThread aThread) {
        try {
            aThread.getDatabase().rollback();
        } catch (com.lanritec.pegarules.pub.database.DatabaseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A borrowed requestor comes back: it ends. */
    public void returnRequestor(com.lanritec.pegarules.pub.context.PRRequestor aRequestor) {
        ((IPRRequestor) aRequestor).destroy();
    }

    public StartupJobUtils getStartupJobUtils() {
        return startupJobUtils;
    }

    /** The thread's initial executable: the engine thread itself, made its execution context. */
    public IExecutable getInitialExecutable(IPRThread aThread) {
        IExecutable executable = (IExecutable) aThread;
        aThread.updateContext(executable);
        return executable;
    }

    /** The live requestor of the id, or null. */
    public IPRRequestor getRequestor(String aRequestorId) {
        return requestors.get(aRequestorId);
    }

    /** Runs the task on the requestor of the id under its lock; null when no such requestor lives. */
    public Object doWithRequestorLocked(String aRequestorId, int aWaitSeconds, long aTimeout, Object aBase1, Object aBase2, Object[] aInputs,
            Map aInfo, EngineRunnable aTask, boolean aOption1, boolean aOption2, TenantIdentifier aTenant) {
        IPRRequestor requestor = requestors.get(aRequestorId);
        if (requestor == null) {
            return null;
        }
        synchronized (requestor) {
            return aTask.run(requestor, aBase1, aBase2, aInputs, aInfo);
        }
    }

    /** Runs the task on a requestor of the descriptor's type borrowed for the run, then ends it. */
    public Object doWithRequestorLocked(RequestDescriptor aDescriptor, int aWaitSeconds, long aTimeout, Object aBase1, Object aBase2, Object[] aInputs,
            Map aInfo, EngineRunnable aTask, boolean aOption1, boolean aOption2, TenantIdentifier aTenant) {
        IPRRequestor requestor = createRequestor(aDescriptor.getType().name());
        try {
            synchronized (requestor) {
                return aTask.run(requestor, aBase1, aBase2, aInputs, aInfo);
            }
        } finally {
            requestor.destroy();
        }
    }

    private volatile boolean quiesce;

    /** Whether the node is quiescing (no new sessions are limited then). */
    public boolean isInQuiesceState() {
        return quiesce;
    }

    public void setQuiesceState(boolean aQuiesce) {
        quiesce = aQuiesce;
    }

    /** The requestor of the id, as the engine retrieves it, or null. */
    public IPRRequestor retrieveRequestor(String aRequestorId) {
        return requestors.get(aRequestorId);
    }

    /** The node this session runs on. */
    public Object getNodeContainer() {
        return node;
    }

    /** A new, empty parameter page. */
    public com.lanritec.pegarules.pub.runtime.ParameterPage ctorParameterPage() {
        return new com.lanritec.pegarules.pub.runtime.ParameterPage();
    }
}
