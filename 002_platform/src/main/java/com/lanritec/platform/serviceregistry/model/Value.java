/*
 * An immutable entry of the key-value store, made through Builder, which takes key and value up
 * front and everything else optionally. Equality and hashing use only key, value, version and
 * session id. Parent and the two times are left out, so two readings of an entry that carry the
 * same value and version compare equal even when their times differ.
 */
package com.lanritec.platform.serviceregistry.model;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * A value of the key-value store with its place, version, times and owning session (null for a
 * persistent value).
 */
public final class Value {
    private final String key;
    private final String value;
    private final String parent;
    private final long version;
    private final long createdOn;
    private final long updatedOn;
    private final String sessionId;

    private Value(Builder aBuilder) {
        key = aBuilder.key;
        value = aBuilder.value;
        parent = aBuilder.parent;
        version = aBuilder.version;
        createdOn = aBuilder.createdOn;
        updatedOn = aBuilder.updatedOn;
        sessionId = aBuilder.sessionId;
    }

    public static Builder builder(String aKey, String aValue) {
        return new Builder(aKey, aValue);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getParent() {
        return parent;
    }

    public long getVersion() {
        return version;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public long getUpdatedOn() {
        return updatedOn;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public boolean equals(Object aOther) {
        if (!(aOther instanceof Value)) {
            return false;
        }
        Value other = (Value) aOther;
        // key is compared with equals, so a Value built with a null key throws
        // NullPointerException here, while value and sessionId may be null. A persistent entry,
        // with its null session, never equals an ephemeral entry that has the same key, value and
        // version.
        return key.equals(other.key) && Objects.equals(value, other.value) && version == other.version
                && Objects.equals(sessionId, other.sessionId);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so values that are equal also have
        // equal hashes.
        return Objects.hash(key, value, version, sessionId);
    }

    @Override
    public String toString() {
        // Shows the fields that equality uses and omits parent and the times.
        return MoreObjects.toStringHelper(this).add("key", key).add("value", value).add("version", version)
                .add("sessionId", sessionId).toString();
    }

    public static final class Builder {
        private final String key;
        private final String value;
        private String parent;
        private long version;
        private long createdOn;
        private long updatedOn;
        /**
         * Fields that are never set stay null or 0 in the built value.
         */
        private String sessionId;

        private Builder(String aKey, String aValue) {
            key = aKey;
            value = aValue;
        }

        public Builder withParent(String aParent) {
            parent = aParent;
            return this;
        }

        public Builder withVersion(long aVersion) {
            version = aVersion;
            return this;
        }

        public Builder createdOn(long aMillis) {
            createdOn = aMillis;
            return this;
        }

        public Builder updatedOn(long aMillis) {
            updatedOn = aMillis;
            return this;
        }

        public Builder withSessionId(String aSessionId) {
            sessionId = aSessionId;
            return this;
        }

        /**
         * Copies the builder's current fields, so changing the builder afterwards leaves a value
         * already built unchanged.
         */
        public Value build() {
            return new Value(this);
        }
    }
}
