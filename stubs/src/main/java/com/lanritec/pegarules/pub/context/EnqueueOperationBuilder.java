// Stand-in for the engine's builder of the options of one enqueue (EnqueueOperationConfig).
package com.lanritec.pegarules.pub.context;

public class EnqueueOperationBuilder {
    private final EnqueueOperationConfig config = new EnqueueOperationConfig();

    public EnqueueOperationBuilder withLockConfiguration(QueueProcessorLockConfiguration aLockConfig) {
        config.withLockConfig(aLockConfig);
        return this;
    }

    /** The page is queued as it is now. */
    public EnqueueOperationBuilder withSnapshot() {
        config.withSnapShot(true);
        return this;
    }

    /** The message is written at once, not at the commit of the open transaction. */
    public EnqueueOperationBuilder writeNow() {
        config.withWriteNow(true);
        return this;
    }

    public EnqueueOperationConfig build() {
        return config;
    }
}
