// Stand-in for the engine's authorization of a thread: its ruleset list and its operator's privileges.
package com.lanritec.pegarules.pub.context;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

public interface Authorization {
    /** The thread's ruleset list in one string; equal lists give equal strings. */
    String getEncodedRuleSetList();

    /** Back to the ruleset list the thread had before a switch to another application's rulesets. */
    void restoreRuleSetList();

    /** Whether the operator holds the privilege for the class (and the page, where given). */
    boolean havePrivilege(PRThread aThread, String aPrivilege, String aClassName, ClipboardPage aPage);
}
