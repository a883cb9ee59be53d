// Stand-in for the engine's provider of its subsystems: hands out what the node installed at its start.
package com.lanritec.pegarules.common;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;

public final class PREngineProvider {
    private static volatile Exec exec;

    private PREngineProvider() {
    }

    /** The execution subsystem, as far as the platform asks it. */
    public interface Exec {
        SystemSettings getSettings();
    }

    public static void setExec(Exec aExec) {
        exec = aExec;
    }

    public static Exec getExec() {
        return exec;
    }
}
