// Stand-in for the engine's diagnostics: a thread dump with locks, to standard error.
package com.lanritec.pegarules.exec.external.timers;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

public final class EnvironmentDiagnostics {
    private EnvironmentDiagnostics() {
    }

    public static void requestThreadDump() {
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            System.err.print(info);
        }
    }
}
