package com.lanritec.platform.servicediscovery.internal;

import com.lanritec.platform.cluster.ClusterMember;

/**
 * A member of the cluster as service discovery sees it.
 */
public interface Member {
    /** The member's attribute (its name is the node id). */
    String getAttribute(ClusterMember.Attribute aAttribute);
}
