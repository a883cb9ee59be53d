package com.lanritec.platform.cluster;

import java.util.Collection;

/**
 * Lookups among cluster members.
 */
public final class ClusterMemberUtility {
    private ClusterMemberUtility() {
    }

    /** The first of the members that the predicate accepts, or null. */
    public static ClusterMember findMember(Collection<ClusterMember> aMembers, ClusterMember.Predicate aPredicate) {
        for (ClusterMember member : aMembers) {
            if (aPredicate.test(member)) {
                return member;
            }
        }
        return null;
    }
}
