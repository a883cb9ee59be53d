// Stand-in for the engine's agent that checks the search mappings for property conflicts.
package com.lanritec.pegarules.search.external;

public interface CheckConflicts {
    void execute();
}
