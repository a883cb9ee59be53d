// Stand-in for the engine's authorization of a thread: the ruleset list that the requestor's access
// group gives it (empty until set).
package com.lanritec.stubs.engine;

import com.lanritec.pegarules.pub.context.Authorization;

import java.util.ArrayList;
import java.util.List;

public class EngineAuthorization implements Authorization {
    private volatile List<String> ruleSetList = new ArrayList<>();

    public void setRuleSetList(List<String> aRuleSets) {
        ruleSetList = new ArrayList<>(aRuleSets);
    }

    @Override
    public String getEncodedRuleSetList() {
        return String.join(",", ruleSetList);
    }
}
