// Stand-in for the engine's authorization of a thread, as far as the platform asks it: the encoded
// ruleset list of the thread's application.
package com.lanritec.pegarules.pub.context;

public interface Authorization {
    String getEncodedRuleSetList();
}
