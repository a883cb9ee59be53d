package com.lanritec.platform.cluster.predicate;

import com.lanritec.platform.cluster.ClusterMember;

/**
 * Accepts the member whose name (its node id) is the given one, in any case.
 */
public class MemberByNamePredicate implements ClusterMember.Predicate {
    private final String name;

    public MemberByNamePredicate(String aName) {
        name = aName;
    }

    @Override
    public boolean test(ClusterMember aMember) {
        return name != null && name.equalsIgnoreCase(aMember.getAttribute(ClusterMember.Attribute.NAME));
    }
}
