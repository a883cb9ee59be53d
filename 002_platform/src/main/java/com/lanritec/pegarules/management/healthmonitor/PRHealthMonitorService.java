package com.lanritec.pegarules.management.healthmonitor;

/**
 * The health monitor as the engine reaches it: where critical errors are reported.
 */
public interface PRHealthMonitorService {
    void processCriticalError(Throwable aErr);
}
