// Stand-in for the engine's names of the asynchronous resources that batch utilities run.
package com.lanritec.pegarules.internal.etier;

public enum AsyncResource {
    HEALTH_MONITOR_DAEMON
}
