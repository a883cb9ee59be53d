// Stand-in for the engine's description of an activity run: its class, name and, when its rule was
// found, its ruleset, version and circumstance.
package com.lanritec.pegarules.pub.context;

public class ActivityExecutionContext {
    private final String className;
    private final String activityName;
    private final String ruleSet;
    private final String ruleSetVersion;
    private final String circumstance;

    public ActivityExecutionContext(String aClassName, String aActivityName) {
        this(aClassName, aActivityName, null, null, null);
    }

    public ActivityExecutionContext(String aClassName, String aActivityName, String aRuleSet, String aRuleSetVersion, String aCircumstance) {
        className = aClassName;
        activityName = aActivityName;
        ruleSet = aRuleSet;
        ruleSetVersion = aRuleSetVersion;
        circumstance = aCircumstance;
    }

    public String getClassName() {
        return className;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getRuleSet() {
        return ruleSet;
    }

    public String getRuleSetVersion() {
        return ruleSetVersion;
    }

    public String getCircumstance() {
        return circumstance;
    }
}
