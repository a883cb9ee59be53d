package com.lanritec.platform.cluster.internal.util;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.hazelcast.query.TruePredicate;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.internal.AbstractClusterMembershipManager;
import com.lanritec.platform.cluster.internal.ClusterConstants;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.diagnostic.event.Events;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * Utility class for retrieving and tracking cluster members and asking task executors to be aware of changes.
 */
public class HazelcastMembershipManager extends AbstractClusterMembershipManager implements
        PRPCMembershipListener {

    static final LogHelper oLog = new LogHelper(HazelcastMembershipManager.class);
    private static final String VERSION = ModuleVersion.register("$Id: AbstractClusterMembershipManager $");
    private final Diagnostic mDiagnostic;

    /**
     * Distributed cache of cluster member aliases, keyed by member UUID. An entry listener is registered on it
     * during initialization.
     */
    protected IMap<UUID, String> mClusterMemberAliasCache = null;

    /**
     * Cluster member local cache to avoid network calls.
     */
    protected final Map<UUID, ClusterMember> mClusterMembersCache;

    private String mClusterMemberAliasCacheName;

    // Contains cluster members that have recently joined the cluster.
    protected Map<ClusterMember, ClusterMember> mRecentlyAddedMember = new ConcurrentHashMap<>();

    /**
     * Constructor.
     *
     * @param aProvider                 Cluster provider object.
     * @param clusterMemberAliasCache   Name of the member alias cache.
     * @param aDiagnostic Diagnostic used to publish membership events.
     */
    @Inject
    public HazelcastMembershipManager(ClusterProvider aProvider,
            String clusterMemberAliasCache,
            Diagnostic aDiagnostic) {
        // The local member is taken from the provider at construction time.
        super(aProvider, aProvider.getLocalMember());
        mClusterMembersCache = new ConcurrentHashMap<>();
        mClusterMemberAliasCacheName = clusterMemberAliasCache;
        registerComponentForClusterLifecycleEvents();
        mDiagnostic = aDiagnostic;
    }

    /**
     * Initialise the membership manager. This obtains the member alias cache and registers an entry listener on it.
     */
    @Override
    protected void initialize() {
        super.initialize();
        // Throws IllegalStateException unless the provider has reached STARTED, so this must run
        // after the provider's start().
        HazelcastInstance hazelcast = (HazelcastInstance)mProvider.getClusterObject();

        mClusterMemberAliasCache = hazelcast.getMap(mClusterMemberAliasCacheName);
        // TruePredicate accepts every entry, and true asks for entry values to be included in the
        // events.
        mClusterMemberAliasCache.addEntryListener(new MemberAliasIMapEntryListener(this), new TruePredicate(), true);
    }

    @Override
    protected void postInitialization() {
        super.postInitialization();
        Collection<ClusterMember> members = getMembers();
        ClusterMember localMember = getLocalMember();
        // More than one member means others were already present. A node starting alone does not
        // list members.
        if (members.size() > 1) {
            oLog.infoForced("New member has joined the cluster: %s", new Object[]{localMember});
                listClusterMembers(members, localMember);
            }
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void memberAdded(ClusterMember clusterMember) {

        oLog.infoForced("New member has joined the cluster: %s", new Object[]{clusterMember});
        mDiagnostic.publish(Events.JOIN.getEvent(String.format("New member has joined the cluster: %s", clusterMember)));

        // Kept here until removeRecentlyAddedMember is called. The map serves as a concurrent set,
        // with each member mapped to itself.
        mRecentlyAddedMember.put(clusterMember, clusterMember);

        listClusterMembers(getMembers(), clusterMember);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void memberRemoved(ClusterMember clusterMember) {
        oLog.infoForced("Member has left the cluster: %s", new Object[]{clusterMember});
        mDiagnostic.publish(Events.LEFT.getEvent(String.format("Member has left the cluster: %s", clusterMember)));

        // The false argument marks a departure. Listeners are not notified from memberAdded here.
        notifyMembershipListeners(mMembershipListeners, clusterMember, false);
        listClusterMembers(getMembers(), clusterMember);
    }


    protected ClusterMember getMemberInfoForHzMember(Member member) {
        return ClusterMemberInfo.of(member, ClusterConstants.Function.name(member, mClusterMemberAliasCache));
    }

    /**
     * Provides a collection of the cluster members. The collection is empty if the membership manager has not been
     * initialised yet, and its members are not guaranteed to be in a certain order.
     *
     * @return The collection of members.
     */
    @Override
    protected Collection<ClusterMember> getActiveClusterMembers() {
        // A HashSet, so the order is unspecified and equal members collapse. Before initialization
        // the result is empty.
        Collection<ClusterMember> clusterMembers = new HashSet<>();
        if (isInitialized()) {
            HazelcastInstance hazelcast = (HazelcastInstance)mProvider.getClusterObject();
            Collection<Member> hzMembers = hazelcast.getCluster().getMembers();

            for (Member hzMember : hzMembers) {
                clusterMembers.add(getMemberInfoForHzMember(hzMember));
            }
        }
        return clusterMembers;
    }

    /**
     * Queries the local member cache for a <code>ClusterMember</code> with the specified UUID.
     *
     * @param aUuid Unique ID to match against.
     * @return The <code>ClusterMember</code> instance, or <code>null</code> if it can't be found.
     */
    @Override
    protected ClusterMember findMemberWithUUID(UUID aUuid) {
        // Reads only the local cache, with no network call. Returns null when the UUID is not
        // cached.
        return mClusterMembersCache.get(aUuid);
    }

    /**
     * Removes a node from the recently added member cache if present.
     */
    protected boolean removeRecentlyAddedMember(ClusterMember member) {
        // True only if the member was still tracked.
        return null != mRecentlyAddedMember.remove(member);
    }
     
    public ClusterProvider getProvider() {
        return mProvider;
    }

    @Override
    protected void shutdown() {
        // The parent shutdown runs first, then the local cache is emptied. After that,
        // findMemberWithUUID returns null for every UUID.
        super.shutdown();
        mClusterMembersCache.clear();
        mClusterMemberAliasCache = null;
    }
}
