package com.lanritec.platform.modules;

import com.lanritec.platform.messaging.IMessagingManager;

import javax.inject.Inject;

/**
 * Hands the platform's modules to code that is not injected; the node installs the provider at its start.
 */
public class PRModulesProvider {
    private static volatile PRModulesProvider instance;

    private final IMessagingManager messagingManager;

    @Inject
    public PRModulesProvider(IMessagingManager aMessagingManager) {
        messagingManager = aMessagingManager;
    }

    public static PRModulesProvider get() {
        return instance;
    }

    public static void set(PRModulesProvider aProvider) {
        instance = aProvider;
    }

    public IMessagingManager getMessagingManager() {
        return messagingManager;
    }
}
