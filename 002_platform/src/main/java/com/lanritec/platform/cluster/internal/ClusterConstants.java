package com.lanritec.platform.cluster.internal;

import com.hazelcast.core.Member;

import java.util.Map;
import java.util.UUID;

/**
 * Names and functions shared by the cluster's parts.
 */
public final class ClusterConstants {
    /** The distributed map of member aliases, keyed by member UUID. */
    public static final String MEMBER_ALIAS_CACHE = "ClusterMemberAliases";

    private ClusterConstants() {
    }

    /** Functions over Hazelcast members. */
    public static final class Function {
        private Function() {
        }

        /**
         * The member's alias from the alias map; a member with no alias yet (or before the map is
         * there) is named by its address.
         */
        public static String name(Member aMember, Map<UUID, String> aAliases) {
            String alias = aAliases == null ? null : aAliases.get(UUID.fromString(aMember.getUuid()));
            return alias != null ? alias : aMember.getAddress().getHost() + ":" + aMember.getAddress().getPort();
        }
    }
}
