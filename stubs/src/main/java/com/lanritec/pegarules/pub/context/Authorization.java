// Stand-in for the engine's authorization of a thread: its ruleset list.
package com.lanritec.pegarules.pub.context;

public interface Authorization {
    /** The thread's ruleset list in one string; equal lists give equal strings. */
    String getEncodedRuleSetList();
}
