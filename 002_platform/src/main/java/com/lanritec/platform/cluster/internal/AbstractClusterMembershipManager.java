/*
 * Links a membership manager to the provider's cluster life cycle and fans membership events out
 * to listeners. A subclass calls registerComponentForClusterLifecycleEvents. After that, STARTED
 * runs initialize and then postInitialization, and SHUTTING_DOWN runs shutdown, but only once
 * initialized. Listeners are held in a copy-on-write list, so notification works over a snapshot
 * while others are being added. Member lookups are left to the subclass through
 * getActiveClusterMembers and findMemberWithUUID.
 */
package com.lanritec.platform.cluster.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.cluster.internal.util.ClusterLifecycleState;
import com.lanritec.platform.cluster.internal.util.ClusterMembershipManager;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the membership managers: follows the provider's life cycle (initialized when the member has
 * started, shut down when it shuts down), keeps the membership listeners and tells them of joins and
 * departures.
 */
public abstract class AbstractClusterMembershipManager implements ClusterMembershipManager {
    private static final LogHelper oLog = new LogHelper(AbstractClusterMembershipManager.class);

    /**
     * Shared with subclasses; its life cycle drives initialize and shutdown here.
     */
    protected final ClusterProvider mProvider;
    /**
     * Being copy-on-write, a listener added during a notification loop does not disturb it; adding
     * the same listener twice gets it told twice.
     */
    protected final Collection<ClusterMembershipListener> mMembershipListeners = new CopyOnWriteArrayList<>();
    private final ClusterMember mLocalMember;
    /**
     * Volatile because the life-cycle callback writes it and isInitialized may read it from other
     * threads.
     */
    private volatile boolean mInitialized;

    protected AbstractClusterMembershipManager(ClusterProvider aProvider, ClusterMember aLocalMember) {
        mProvider = aProvider;
        mLocalMember = aLocalMember;
    }

    /** Initializes this manager when the member has started and shuts it down when the member shuts down. */
    protected void registerComponentForClusterLifecycleEvents() {
        // Until this is called, the life cycle never initializes the manager.
        mProvider.getClusterLifecycle().addListener(state -> {
            // With the base initialize, the flag is already true by the time postInitialization
            // runs.
            if (state == ClusterLifecycleState.STARTED) {
                initialize();
                postInitialization();
            } else if (state == ClusterLifecycleState.SHUTTING_DOWN && mInitialized) {
                shutdown();
            }
        });
    }

    protected void initialize() {
        mInitialized = true;
    }

    protected void postInitialization() {
    }

    /**
     * Clearing the listeners means nobody hears later events, and a restart begins with no
     * listeners until they are added again.
     */
    protected void shutdown() {
        mInitialized = false;
        mMembershipListeners.clear();
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public ClusterMember getLocalMember() {
        return mLocalMember;
    }

    @Override
    public Collection<ClusterMember> getMembers() {
        return getActiveClusterMembers();
    }

    @Override
    public void addMembershipListener(ClusterMembershipListener aListener) {
        mMembershipListeners.add(aListener);
    }

    /** Tells the listeners that the member has joined. */
    public void announceJoin(ClusterMember aMember) {
        notifyMembershipListeners(mMembershipListeners, aMember, true);
    }

    /**
     * A RuntimeException from one listener is logged, and the remaining listeners still receive
     * the event.
     */
    protected static void notifyMembershipListeners(Collection<ClusterMembershipListener> aListeners, ClusterMember aMember, boolean aJoined) {
        for (ClusterMembershipListener listener : aListeners) {
            try {
                if (aJoined) {
                    listener.onMemberJoin(aMember);
                } else {
                    listener.onMemberDisconnect(aMember);
                }
            } catch (RuntimeException e) {
                oLog.error("Membership listener " + listener + " failed for " + aMember, e);
            }
        }
    }

    /**
     * Logged even when info logging is off, so membership changes always leave a trace.
     */
    protected void listClusterMembers(Collection<ClusterMember> aMembers, ClusterMember aChanged) {
        oLog.infoForced("Cluster members after the change of %s: %s", aChanged, aMembers);
    }

    protected abstract Collection<ClusterMember> getActiveClusterMembers();

    protected abstract ClusterMember findMemberWithUUID(UUID aUuid);
}
