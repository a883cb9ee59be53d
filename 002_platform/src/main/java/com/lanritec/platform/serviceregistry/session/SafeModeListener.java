package com.lanritec.platform.serviceregistry.session;

/**
 * Told when heartbeats keep failing (safe mode) and when they work again.
 */
public interface SafeModeListener {
    void onSafeMode();

    void onSafeModeExit();
}
