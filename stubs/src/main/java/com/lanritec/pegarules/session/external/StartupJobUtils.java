// Stand-in for the engine's record of the start-up jobs that are running (the node is ready when none is).
package com.lanritec.pegarules.session.external;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StartupJobUtils {
    private final Set<String> running = ConcurrentHashMap.newKeySet();

    public void startupJobStarted(String aJobId) {
        running.add(aJobId);
    }

    public void startupJobCompleted(String aJobId) {
        running.remove(aJobId);
    }

    public Set<String> getRunningStartupJobs() {
        return Set.copyOf(running);
    }
}
