/*
 * Keeps the manager's member cache in step with the alias map. An added or updated alias looks the
 * member up in the live Hazelcast cluster and caches it, and a removed alias drops its cache
 * entry. It works on the manager's cache field and package-level helpers directly, so it shares
 * that state with the manager.
 */
package com.lanritec.platform.cluster.internal.util;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.lanritec.platform.cluster.ClusterMember;

import java.util.UUID;

/**
 * Follows the member alias map: a member's alias goes into the manager's member cache, and a member
 * that has recently joined is announced to the membership listeners once its alias is known.
 */
class MemberAliasIMapEntryListener implements EntryAddedListener<UUID, String>, EntryUpdatedListener<UUID, String>,
        EntryRemovedListener<UUID, String> {
    private final HazelcastMembershipManager manager;

    MemberAliasIMapEntryListener(HazelcastMembershipManager aManager) {
        manager = aManager;
    }

    @Override
    public void entryAdded(EntryEvent<UUID, String> aEvent) {
        aliasChanged(aEvent.getKey());
    }

    @Override
    public void entryUpdated(EntryEvent<UUID, String> aEvent) {
        aliasChanged(aEvent.getKey());
    }

    @Override
    public void entryRemoved(EntryEvent<UUID, String> aEvent) {
        manager.mClusterMembersCache.remove(aEvent.getKey());
    }

    private void aliasChanged(UUID aUuid) {
        // Events that arrive before the manager is initialized are dropped here, and nothing is
        // cached for them.
        if (!manager.isInitialized()) {
            return;
        }
        HazelcastInstance hazelcast = manager.getProvider().getClusterObject();
        for (Member member : hazelcast.getCluster().getMembers()) {
            // Hazelcast gives member UUIDs as strings, so the key is compared in string form. An
            // alias of a member no longer in the cluster is not cached.
            if (aUuid.toString().equals(member.getUuid())) {
                ClusterMember clusterMember = manager.getMemberInfoForHzMember(member);
                manager.mClusterMembersCache.put(aUuid, clusterMember);
                // The join is announced only when removeRecentlyAddedMember returns true, that is,
                // when the member was waiting for its alias. Otherwise the alias change only
                // refreshes the cache.
                if (manager.removeRecentlyAddedMember(clusterMember)) {
                    manager.announceJoin(clusterMember);
                }
            }
        }
    }
}
