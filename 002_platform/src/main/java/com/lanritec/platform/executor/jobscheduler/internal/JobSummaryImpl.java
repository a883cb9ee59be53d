/*
 * The holder behind the JobSummary interface. The package-private constructor stores the nine
 * values it is given in final fields, and each getter returns its field unchanged. toString lists
 * the values most useful in logs.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.common.base.MoreObjects;
import com.lanritec.platform.executor.jobscheduler.JobSummary;

import java.util.Set;

/**
 * The summary of a registered job scheduler rule.
 */
class JobSummaryImpl implements JobSummary {
    private final String ruleSet;
    private final boolean ruleSetLocked;
    private final String name;
    private final String scheduleName;
    private final String enabled;
    private final String applicable;
    private final boolean startup;
    /**
     * The set is stored as it is passed in and is not copied here.
     */
    private final Set<String> associatedNodeTypes;
    private final String handle;

    /**
     * The arguments follow the order of the fields. Two String parameters sit next to each other
     * several times, so a swapped argument would compile without error.
     */
    JobSummaryImpl(String aRuleSet, boolean aRuleSetLocked, String aName, String aScheduleName, String aEnabled, String aApplicable, boolean aStartup,
            Set<String> aAssociatedNodeTypes, String aHandle) {
        ruleSet = aRuleSet;
        ruleSetLocked = aRuleSetLocked;
        name = aName;
        scheduleName = aScheduleName;
        enabled = aEnabled;
        applicable = aApplicable;
        startup = aStartup;
        associatedNodeTypes = aAssociatedNodeTypes;
        handle = aHandle;
    }

    @Override
    public String getRuleSet() {
        return ruleSet;
    }

    @Override
    public boolean isRuleSetLocked() {
        return ruleSetLocked;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getScheduleName() {
        return scheduleName;
    }

    @Override
    public String getEnabled() {
        return enabled;
    }

    @Override
    public String getApplicable() {
        return applicable;
    }

    @Override
    public boolean isStartup() {
        return startup;
    }

    @Override
    public Set<String> getAssociatedNodeTypes() {
        return associatedNodeTypes;
    }

    @Override
    public String getHandle() {
        return handle;
    }

    @Override
    public String toString() {
        // The ruleset, lock flag and start-up flag are left out. Name and handle come first so
        // that a log line identifies the rule.
        return MoreObjects.toStringHelper(this).add("name", name).add("handle", handle).add("enabled", enabled).add("schedule", scheduleName)
                .add("applicable", applicable).add("nodeTypes", associatedNodeTypes).toString();
    }
}
