/*
 * Builds a member record from a Hazelcast member and an alias name, and answers the ClusterMember
 * queries from it. The fields are volatile, so values set through the setters by one thread are
 * seen by readers on other threads.
 */
package com.lanritec.platform.cluster.internal.util;

import com.hazelcast.core.Member;
import com.lanritec.platform.cluster.ClusterMember;

import java.net.InetAddress;
import java.util.Objects;
import java.util.UUID;

/**
 * A member of the cluster: its UUID, its name (alias) and its address. Members are equal when their
 * UUIDs are.
 */
public class ClusterMemberInfo implements ClusterMember {
    private volatile UUID uuid;
    private volatile String name;
    private volatile InetAddress inetAddress;

    /**
     * UUID.fromString throws IllegalArgumentException when the Hazelcast UUID string is not in
     * UUID form. The address is the IP of the member's socket address, without its port.
     */
    public static ClusterMemberInfo of(Member aMember, String aName) {
        ClusterMemberInfo info = new ClusterMemberInfo();
        info.setUUID(UUID.fromString(aMember.getUuid()));
        info.setName(aName);
        info.setInetAddress(aMember.getSocketAddress().getAddress());
        return info;
    }

    public void setUUID(UUID aUuid) {
        uuid = aUuid;
    }

    public void setName(String aName) {
        name = aName;
    }

    public void setInetAddress(InetAddress aAddress) {
        inetAddress = aAddress;
    }

    @Override
    public UUID getUUID() {
        return uuid;
    }

    @Override
    public String getAttribute(Attribute aAttribute) {
        // Only the NAME attribute is held; any other attribute, or a null one, gives null.
        return aAttribute == Attribute.NAME ? name : null;
    }

    @Override
    public boolean equals(Object aOther) {
        // instanceof is false for null, so equals(null) is false. Two infos whose UUIDs are both
        // null are equal.
        return aOther instanceof ClusterMemberInfo && Objects.equals(uuid, ((ClusterMemberInfo) aOther).uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uuid);
    }

    @Override
    public String toString() {
        // A missing address prints as empty, e.g. "node1 [uuid, ]", and a null name prints as
        // "null".
        return name + " [" + uuid + ", " + (inetAddress == null ? "" : inetAddress.getHostAddress()) + "]";
    }
}
