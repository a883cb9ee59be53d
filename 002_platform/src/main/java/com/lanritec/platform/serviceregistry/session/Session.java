package com.lanritec.platform.serviceregistry.session;

import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.ServiceDefinition;

import java.util.concurrent.ExecutorService;

/**
 * The registration of one service, kept alive by heartbeats.
 */
public interface Session {
    String getId();

    String getName();

    ServiceDefinition getServiceDefinition();

    /** Refreshes the registration now, registering it again when its row is gone. */
    void update() throws SessionException;

    void addListener(SafeModeListener aListener, ExecutorService aExecutor);

    void removerListener(SafeModeListener aListener);

    /** The ephemeral store of this session. */
    KeyValueStore getKeyValueStore();
}
