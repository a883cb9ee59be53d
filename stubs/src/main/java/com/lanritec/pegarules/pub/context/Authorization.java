// Stand-in for the engine's authorization of a thread: its ruleset list, which can be switched and restored.
package com.lanritec.pegarules.pub.context;

import java.util.ArrayList;
import java.util.List;

public class Authorization {
    private List<String> ruleSets = new ArrayList<>();
    private List<String> saved;

    public List<String> getRuleSetList() {
        return new ArrayList<>(ruleSets);
    }

    /** Switches to the list; the first switch keeps the list before it for restoreRuleSetList. */
    public void setRuleSetList(List<String> aRuleSets) {
        if (saved == null) {
            saved = ruleSets;
        }
        ruleSets = new ArrayList<>(aRuleSets);
    }

    /** Back to the list before the first switch. */
    public void restoreRuleSetList() {
        if (saved != null) {
            ruleSets = saved;
            saved = null;
        }
    }
}
