package com.lanritec.platform.pegamanagement.backgroundprocess;

/**
 * A background process that an upgrade stops and starts again.
 */
public interface BackgroundProcessEventListener {
    void onStop();

    void onStart();
}
