// Stand-in for the engine's listener of dynamic system setting changes.
package com.lanritec.pegarules.exec.external.basic;

public interface SystemSettingsChangeEventListener {
    void onEvent(SystemSettingsChangeEvent aEvent);
}
