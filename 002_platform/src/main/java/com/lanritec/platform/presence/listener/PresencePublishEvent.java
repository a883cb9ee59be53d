/*
 * An immutable event built through its nested Builder. The builder collects the category,
 * operator, tenant hash and two change flags, and build copies them into final fields.
 */
package com.lanritec.platform.presence.listener;

/**
 * A change of an operator's presence attributes (standard or of a custom category), published on the
 * EventBus for the clients that follow the operator.
 */
public class PresencePublishEvent {
    private final String mCategory;
    private final String mOperatorId;
    private final String mTenantHash;
    /**
     * True when the standard attributes changed. triggerPublishForStandardEvent sets it to true
     * and sets the custom flag to false.
     */
    private final boolean mStandardStatus;
    private final boolean mCustomStatus;

    /**
     * Private, so events can only be made through Builder.build.
     */
    private PresencePublishEvent(Builder aBuilder) {
        mCategory = aBuilder.mCategory;
        mOperatorId = aBuilder.mOperatorId;
        mTenantHash = aBuilder.mTenantHash;
        mStandardStatus = aBuilder.mStandardStatus;
        mCustomStatus = aBuilder.mCustomStatus;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getOperatorId() {
        return mOperatorId;
    }

    public String getTenantHash() {
        return mTenantHash;
    }

    public boolean getStandardStatus() {
        return mStandardStatus;
    }

    public boolean getCustomStatus() {
        return mCustomStatus;
    }

    /**
     * Each setter returns this so that calls chain; fields never set stay null or false in the
     * built event.
     */
    public static class Builder {
        private String mCategory;
        private String mOperatorId;
        private String mTenantHash;
        private boolean mStandardStatus;
        private boolean mCustomStatus;
        private PresencePublishEventListener.PublishPresenceEvent mPresenceEventType;

        public Builder setCategory(String aCategory) {
            mCategory = aCategory;
            return this;
        }

        public Builder setOperatorId(String aOperatorId) {
            mOperatorId = aOperatorId;
            return this;
        }

        public Builder setTenantHash(String aTenantHash) {
            mTenantHash = aTenantHash;
            return this;
        }

        public Builder setStandardStatus(boolean aStatus) {
            mStandardStatus = aStatus;
            return this;
        }

        public Builder setCustomStatus(boolean aStatus) {
            mCustomStatus = aStatus;
            return this;
        }

        public Builder setPresenceEventType(PresencePublishEventListener.PublishPresenceEvent aType) {
            mPresenceEventType = aType;
            return this;
        }

        /**
         * Takes a snapshot: later setter calls on the same builder do not change an event that is
         * already built.
         */
        public PresencePublishEvent build() {
            return new PresencePublishEvent(this);
        }
    }
}
