package com.lanritec.platform.cluster;

import java.util.UUID;

/**
 * A node of the cluster: its unique id and its attributes.
 */
public interface ClusterMember {

    /** The attributes a member carries. */
    enum Attribute {
        /** The member's alias, the name the node is known by. */
        NAME
    }

    /** Selects members. */
    interface Predicate {
        boolean test(ClusterMember aMember);
    }

    UUID getUUID();

    String getAttribute(Attribute aAttribute);
}
