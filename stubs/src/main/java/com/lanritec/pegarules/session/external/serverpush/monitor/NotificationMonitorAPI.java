// Stand-in for the engine's notification monitor interface: what the kernel provider hands out.
package com.lanritec.pegarules.session.external.serverpush.monitor;

public interface NotificationMonitorAPI {
}
