// Stand-in for the engine's requestor: its id, its parameters and authentication state; its thread
// is the current engine thread. Ending it runs what its owner asked for (the session provider forgets it).
// It publishes the requestor life-cycle events where the engine would: authenticated (added),
// activated, updated, its browser idle, ended (removed).
package com.lanritec.stubs.engine;

import com.lanritec.bushe.event.EventBus;
import com.lanritec.pegarules.exec.external.util.TenantIdentifier;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.StaleRequestorError;
import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.pegarules.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.pegarules.session.external.requestor.RequestorLifeCycleEvent;

import com.lanritec.pegarules.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.pegarules.priv.context.PegaRequestor;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestorForModules;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.pegarules.session.external.mgmt.authentication.IAuthenticationState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EngineRequestor implements IPRRequestorForModules, PegaRequestor {
    private final String id;
    private final Runnable onDestroy;
    private final Map<String, String> parameters = new ConcurrentHashMap<>();
    private volatile IAuthenticationState authenticationState;
    private volatile long lastAccess = System.currentTimeMillis();

    public EngineRequestor(String aId, Runnable aOnDestroy) {
        this(aId, "BATCH", aOnDestroy);
    }

    public EngineRequestor(String aId, String aTypeName, Runnable aOnDestroy) {
        id = aId;
        typeName = aTypeName;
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

    private volatile String tenantName = "shared";

    @Override
    public PRThread getOrCreateThread(String aName) {
        return getOrCreateThread(aName, false, false);
    }

    @Override
    public void setTenantName(String aTenantName) {
        tenantName = aTenantName;
    }

    public String getTenantName() {
        return tenantName;
    }

    @Override
    public void updateLastAccess() {
        lastAccess = System.currentTimeMillis();
    }

    /** When the requestor was last in use (epoch milliseconds). */
    public long getLastAccess() {
        return lastAccess;
    }

    @Override
    public void destroy() {
        if (authentication.getUserName() != null && !destroyed) {
            publish(RequestorLifeCycleEvent.EventType.REMOVE, null, false);
        }
        destroyed = true;
        onDestroy.run();
    }

    private final String typeName;
    private volatile boolean destroyed;
    private volatile boolean browserDisconnected;
    private volatile ClipboardPage requestorPage;
    private final Authentication authentication = new Authentication();

    /** The user the requestor runs as, and whether its authentication has timed out. */
    public static class Authentication implements IAuthentication {
        private volatile String userName;
        private volatile boolean timedOut;

        @Override
        public String getUserName() {
            return userName;
        }

        @Override
        public boolean hasTimedOut() {
            return timedOut;
        }

        public void setTimedOut(boolean aTimedOut) {
            timedOut = aTimedOut;
        }

        private volatile boolean userAuthenticated;

        @Override
        public void setUserAuthenticated(boolean aAuthenticated) {
            userAuthenticated = aAuthenticated;
        }

        public boolean isUserAuthenticated() {
            return userAuthenticated;
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Authentication getAuthentication() {
        return authentication;
    }

    @Override
    public TenantIdentifier getTenantIdentifier() {
        return TenantIdentifier.oDefaultShared;
    }

    @Override
    public String getTenantIDHash() {
        return getTenantIdentifier().getTenantHash();
    }

    @Override
    public synchronized ClipboardPage getRequestorPage() {
        if (requestorPage == null) {
            requestorPage = ThreadContainer.get().createPage("Code-Pega-Requestor", "");
        }
        return requestorPage;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void setBrowserDisconnected(boolean aDisconnected) {
        if (destroyed) {
            throw new StaleRequestorError("Requestor " + id + " has ended");
        }
        browserDisconnected = aDisconnected;
    }

    @Override
    public boolean isBrowserDisconnected() {
        return browserDisconnected;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    private void publish(RequestorLifeCycleEvent.EventType aType, PresenceRecord.State aState, boolean aPassivated) {
        EventBus.publish(new RequestorLifeCycleEvent(aType, this, aState, aPassivated));
    }

    /** The engine authenticates the requestor as the operator: its page names the user, and the session is added. */
    public void authenticate(String aOperatorId, String aUserName) {
        authentication.userName = aOperatorId;
        getRequestorPage().putString("pxUserIdentifier", aOperatorId);
        getRequestorPage().putString("pyUserName", aUserName);
        publish(RequestorLifeCycleEvent.EventType.ADD, null, false);
    }

    /** A request of the requestor arrives: its session is active. */
    public void activate() {
        publish(RequestorLifeCycleEvent.EventType.ACTIVATE, null, false);
    }

    /** The engine moves the session to the state (AWAY, or passivated). */
    public void update(PresenceRecord.State aState, boolean aPassivated) {
        publish(RequestorLifeCycleEvent.EventType.UPDATE, aState, aPassivated);
    }

    private volatile java.util.function.Supplier<com.lanritec.pegarules.pub.context.PRThread> threadSource;
    private final Map<String, IPRThread> threads = new ConcurrentHashMap<>();

    /** Where the requestor's named threads come from (a borrowed requestor: async requestor threads). */
    public void setThreadSource(java.util.function.Supplier<com.lanritec.pegarules.pub.context.PRThread> aSource) {
        threadSource = aSource;
    }

    @Override
    public IPRThread getOrCreateThread(String aName, boolean aRetainAccessGroup, boolean aSkipInitialization) {
        if (threadSource == null) {
            return getThread();
        }
        return threads.computeIfAbsent(aName, name -> (IPRThread) threadSource.get());
    }

    /** The requestor's threads made by getOrCreateThread. */
    public java.util.Collection<IPRThread> getThreads() {
        return threads.values();
    }

    /** The browser has missed its heartbeats: the session is disconnected if it is idle. */
    public void browserIdle() {
        publish(RequestorLifeCycleEvent.EventType.DISCONNECT_IF_IDLE, null, false);
    }

    private final java.util.List<java.util.concurrent.Future<?>> batchActivities = new java.util.concurrent.CopyOnWriteArrayList<>();
    private volatile boolean ignoreDBByteGovernor;

    /** The activity runs by its name in the rule registry of the node's thread, on a batch thread of its own. */
    @Override
    public void queueBatchActivity(String aClassName, String aActivityName, com.lanritec.pegarules.pub.runtime.ParameterPage aParameters) {
        EngineThread thread = (EngineThread) ThreadContainer.get();
        java.util.concurrent.FutureTask<Object> task = new java.util.concurrent.FutureTask<>(
                () -> thread.getActivities().run(aActivityName, thread, null, aParameters), null);
        Thread batch = new Thread(task, "batch-" + aActivityName);
        batch.setDaemon(true);
        batchActivities.add(task);
        batch.start();
    }

    @Override
    public void queueBatchActivity(String aClassName, String aActivityName, com.lanritec.pegarules.pub.runtime.ParameterPage aParameters,
            String aAccessGroup) {
        queueBatchActivity(aClassName, aActivityName, aParameters);
    }

    @Override
    public void waitOnAllBatchActivities() {
        for (java.util.concurrent.Future<?> activity : batchActivities) {
            try {
                activity.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (java.util.concurrent.ExecutionException e) {
                // The activity's failure is its own; waiting only waits for its end.
            }
            batchActivities.remove(activity);
        }
    }

    @Override
    public void setIgnoreDBByteGovernor(boolean aIgnore) {
        ignoreDBByteGovernor = aIgnore;
    }

    @Override
    public boolean isIgnoreDBByteGovernor() {
        return ignoreDBByteGovernor;
    }
}
