/*
 * An immutable discovery member assembled through its nested Builder, which takes the UUID up
 * front and collects the other fields and tags through chained setters before build() copies them
 * into final fields. Identity rests on the UUID alone: equals and hashCode ignore every other
 * field, so two definitions of one UUID with different addresses or ports count as one member in a
 * set or map key. As a Member it answers only the NAME attribute, with the node id.
 */
package com.lanritec.platform.servicediscovery.internal;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import java.net.InetAddress;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A discovery member, equal to another with the same UUID.
 */
public final class MemberDefinition implements Member {
    private final UUID uuid;
    private final InetAddress inetAddress;
    private final String nodeId;
    private final String address;
    private final int port;
    private final String hostname;
    private final String serviceVersion;
    private final boolean activeMember;
    private final boolean clientMode;
    /**
     * Frozen in the constructor from the builder's set builder, so adding the same tag twice keeps
     * one copy, in the order it was first added.
     */
    private final ImmutableSet<String> tags;

    private MemberDefinition(Builder aBuilder) {
        uuid = aBuilder.uuid;
        inetAddress = aBuilder.inetAddress;
        nodeId = aBuilder.nodeId;
        address = aBuilder.address;
        port = aBuilder.port;
        hostname = aBuilder.hostname;
        serviceVersion = aBuilder.serviceVersion;
        activeMember = aBuilder.activeMember;
        clientMode = aBuilder.clientMode;
        // ImmutableSet.Builder can be built more than once, so one Builder can yield several
        // definitions, each with all tags added up to its build call.
        tags = aBuilder.tags.build();
    }

    public static Builder builder(UUID aUuid) {
        return new Builder(aUuid);
    }

    public UUID getUuid() { return uuid; }
    public InetAddress getInetAddress() { return inetAddress; }
    public String getNodeId() { return nodeId; }
    public String getAddress() { return address; }
    public int getPort() { return port; }
    public String getHostname() { return hostname; }
    public String getServiceVersion() { return serviceVersion; }
    public boolean isActiveMember() { return activeMember; }
    public boolean isClientMode() { return clientMode; }
    public Set<String> getTags() { return tags; }

    /**
     * Any attribute other than NAME yields null, so callers get nothing for attributes this
     * definition does not carry.
     */
    @Override
    public String getAttribute(com.lanritec.platform.cluster.ClusterMember.Attribute aAttribute) {
        return aAttribute == com.lanritec.platform.cluster.ClusterMember.Attribute.NAME ? nodeId : null;
    }

    @Override
    public boolean equals(Object aOther) {
        // Only the UUID decides equality, matching hashCode, which hashes the UUID alone.
        return aOther instanceof MemberDefinition && uuid.equals(((MemberDefinition) aOther).uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }

    @Override
    public String toString() {
        // Leaves out the inet address, version, flags and tags, so two logged members that look
        // alike may still differ in those.
        return MoreObjects.toStringHelper(this).add("uuid", uuid).add("nodeId", nodeId).add("address", address).add("port", port)
                .add("hostname", hostname).toString();
    }

    public static final class Builder {
        private final UUID uuid;
        private InetAddress inetAddress;
        private String nodeId;
        private String address;
        /**
         * Left at 0 when port() is never called; activeMember and clientMode likewise default to
         * false.
         */
        private int port;
        private String hostname;
        private String serviceVersion;
        private boolean activeMember;
        private boolean clientMode;
        private final ImmutableSet.Builder<String> tags = ImmutableSet.builder();

        private Builder(UUID aUuid) {
            uuid = aUuid;
        }

        public Builder inetAddress(InetAddress aInetAddress) { inetAddress = aInetAddress; return this; }
        public Builder nodeId(String aNodeId) { nodeId = aNodeId; return this; }
        public Builder address(String aAddress) { address = aAddress; return this; }
        public Builder port(int aPort) { port = aPort; return this; }
        public Builder hostname(String aHostname) { hostname = aHostname; return this; }
        public Builder serviceVersion(String aVersion) { serviceVersion = aVersion; return this; }
        public Builder isActiveMember(boolean aActive) { activeMember = aActive; return this; }
        public Builder isClientMode(boolean aClientMode) { clientMode = aClientMode; return this; }
        public Builder tag(String aTag) { tags.add(aTag); return this; }

        public MemberDefinition build() {
            return new MemberDefinition(this);
        }
    }
}
