// Stand-in for the engine's rules that the indexing service's publication calls by name: the activity
// pzResetDSS (sets the dynamic system setting RuleSet/Purpose to Value on the engine's settings; a blank
// value clears it) and the data page D_pzApplicationOfRuleset (the Rule-Application whose rulesets,
// pyRuleSetList "Name:version" where it has one, else pyRuleSet, hold the parameter Ruleset: its
// pyProductName and pyProductVersion).
package com.lanritec.stubs.engine;

import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.data.external.access.EngineDatabase;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.PRRuntimeException;

public final class IndexingRules {
    private IndexingRules() {
    }

    /** Registers the rules in the registry and returns it. */
    public static ActivityRegistry register(ActivityRegistry aRegistry) {
        aRegistry.register("pzResetDSS", (aThread, aPage, aParameters) -> {
            if (PREngineProvider.getExec() == null) {
                throw new PRRuntimeException("No engine settings to set " + aParameters.getString("Purpose") + " on");
            }
            String value = aParameters.getString("Value");
            PREngineProvider.getExec().getSettings().setDynamic(aParameters.getString("RuleSet"), aParameters.getString("Purpose"),
                    value == null || value.isEmpty() ? null : value);
            return "Set " + aParameters.getString("RuleSet") + "/" + aParameters.getString("Purpose") + "=" + value;
        });
        aRegistry.registerDataPage("D_pzApplicationOfRuleset", (aThread, aPage, aParameters) -> {
            String ruleSet = aParameters.getString("Ruleset");
            for (ClipboardPage application : ((EngineDatabase) aThread.getDatabase()).list("Rule-Application")) {
                String ruleSets = application.containsKey("pyRuleSetList") ? "pyRuleSetList" : "pyRuleSet";
                if (application.containsKey(ruleSets)) {
                    for (ClipboardProperty entry : application.getProperty(ruleSets)) {
                        if (entry.getStringValue().split(":")[0].equals(ruleSet)) {
                            aPage.putString("pyProductName", application.getString("pyProductName"));
                            aPage.putString("pyProductVersion", application.getString("pyProductVersion"));
                            return "";
                        }
                    }
                }
            }
            return "";
        });
        return aRegistry;
    }
}
