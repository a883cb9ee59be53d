/*
 * An immutable record of one registered service, made only through its Builder, which insists on a
 * non-null name and state supplier and otherwise defaults state to a supplier of an empty string
 * and the timeout to 90 seconds. The copying builder(ServiceDefinition) starts a new Builder from
 * every field of an existing definition, so a changed copy is made by adjusting that builder and
 * building again. Equality compares every field except the state supplier, while hashCode covers
 * only a subset of those fields, which keeps the two consistent.
 */
package com.lanritec.platform.serviceregistry;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lanritec.pegarules.priv.ModuleVersion;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * A service as the registry keeps it: its name, where it runs, the node it runs on, its state, meta
 * data and tags, and the timeout after which it counts as gone without a heartbeat. The state is a
 * supplier read at each heartbeat; it takes no part in equality.
 */
public final class ServiceDefinition {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String name;
    private final String address;
    /**
     * Boxed so that "no port" is null, which getPort turns into an empty Optional.
     */
    private final Integer port;
    private final String sessionId;
    /**
     * Stored as a supplier and never invoked here; each caller of getState decides when to read
     * the current value.
     */
    private final Supplier<String> state;
    private final String nodeId;
    private final String version;
    private final ImmutableMap<String, String> meta;
    private final ImmutableList<String> tags;
    private final Duration timeout;

    private ServiceDefinition(Builder aBuilder) {
        name = aBuilder.name;
        address = aBuilder.address;
        port = aBuilder.port;
        sessionId = aBuilder.sessionId;
        state = aBuilder.state;
        nodeId = aBuilder.nodeId;
        version = aBuilder.version;
        // Snapshot of the builder's LinkedHashMap, keeping its insertion order; later meta calls
        // on the same builder do not reach this definition, and Guava's ImmutableMap rejects a
        // null key or value at this point with a NullPointerException.
        meta = ImmutableMap.copyOf(aBuilder.meta);
        // Unlike MemberDefinition's tag set, this list keeps duplicates and order, so
        // tag("a").tag("a") gives two entries, and equality compares the lists as ordered.
        tags = aBuilder.tags.build();
        timeout = aBuilder.timeout;
    }

    public static Builder builder(String aName) {
        return new Builder(aName);
    }

    /** A builder that starts from every field of aService. */
    public static Builder builder(ServiceDefinition aService) {
        // The state goes through the checked setter, while meta and tags are added into the new
        // builder's own collections so that changes to the copy leave the source untouched.
        Builder builder = new Builder(aService.name).address(aService.address).port(aService.port).sessionId(aService.sessionId)
                .state(aService.state).nodeId(aService.nodeId).version(aService.version);
        builder.meta.putAll(aService.meta);
        builder.tags.addAll(aService.tags);
        // Assigned directly rather than through timeout(long), which takes whole seconds and would
        // drop any sub-second part of the source's Duration.
        builder.timeout = aService.timeout;
        return builder;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public Optional<Integer> getPort() {
        return Optional.ofNullable(port);
    }

    public String getSessionId() {
        return sessionId;
    }

    public Supplier<String> getState() {
        return state;
    }

    public String getNodeId() {
        return nodeId;
    }

    public Optional<String> getVersion() {
        return Optional.ofNullable(version);
    }

    public Map<String, String> getMeta() {
        return meta;
    }

    public ImmutableList<String> getTags() {
        return tags;
    }

    public Duration getTimeout() {
        return timeout;
    }

    @Override
    public boolean equals(Object aOther) {
        if (!(aOther instanceof ServiceDefinition)) {
            return false;
        }
        ServiceDefinition other = (ServiceDefinition) aOther;
        // Name is compared without a null check because the Builder constructor refuses a null
        // name.
        return name.equals(other.name) && Objects.equals(address, other.address) && Objects.equals(port, other.port)
                && Objects.equals(sessionId, other.sessionId) && Objects.equals(nodeId, other.nodeId)
                && Objects.equals(version, other.version) && meta.equals(other.meta) && tags.equals(other.tags)
                && timeout.equals(other.timeout);
    }

    @Override
    public int hashCode() {
        // Leaves meta, tags and timeout out of the hash; definitions differing only there collide
        // but stay correct, since equal ones still agree on all six fields hashed.
        return Objects.hash(name, address, port, sessionId, nodeId, version);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", name).add("address", address).add("port", port)
                .add("sessionId", sessionId).add("nodeId", nodeId).add("version", version).add("tags", tags)
                .add("timeout", timeout).toString();
    }

    public static final class Builder {
        private final String name;
        private String address;
        private Integer port;
        private String sessionId;
        /**
         * A definition built without state() reports an empty string as its state.
         */
        private Supplier<String> state = () -> "";
        private String nodeId;
        private String version;
        private final Map<String, String> meta = new LinkedHashMap<>();
        private final ImmutableList.Builder<String> tags = ImmutableList.builder();
        private Duration timeout = Duration.ofSeconds(90);

        private Builder(String aName) {
            // Checked at once, so a null name fails when the builder is created, with this
            // message, rather than later in equals.
            name = Preconditions.checkNotNull(aName, "Service name cannot be null");
        }

        public Builder address(String aAddress) {
            address = aAddress;
            return this;
        }

        public Builder port(Integer aPort) {
            port = aPort;
            return this;
        }

        public Builder sessionId(String aSessionId) {
            sessionId = aSessionId;
            return this;
        }

        public Builder state(Supplier<String> aState) {
            state = Preconditions.checkNotNull(aState, "State cannot be null");
            return this;
        }

        public Builder nodeId(String aNodeId) {
            nodeId = aNodeId;
            return this;
        }

        public Builder version(String aVersion) {
            version = aVersion;
            return this;
        }

        public Builder meta(String aKey, String aValue) {
            meta.put(aKey, aValue);
            return this;
        }

        public Builder tag(String aTag) {
            tags.add(aTag);
            return this;
        }

        /** @param aSeconds the time after the last heartbeat that the service counts as gone */
        public Builder timeout(long aSeconds) {
            // Whole seconds only: timeout(30) gives PT30S, replacing the 90-second default.
            timeout = Duration.ofSeconds(aSeconds);
            return this;
        }

        public ServiceDefinition build() {
            return new ServiceDefinition(this);
        }
    }
}
