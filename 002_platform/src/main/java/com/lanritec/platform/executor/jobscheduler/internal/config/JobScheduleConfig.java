/*
 * Turns a job scheduler rule page into a fixed configuration and tells the scheduler how to run
 * it. The constructor reads each value once: flags become booleans by exact comparison with
 * "true", parameters and node types become unmodifiable ordered collections, applicability to this
 * node is computed from the node's enabled types, and the schedule name selects a
 * MultipleTimesDaySchedule or none for start-up jobs. Bad applicability or schedule values raise
 * an alert under the job's name and then fail construction. adhocRun is the only value that may
 * change afterwards.
 */
package com.lanritec.platform.executor.jobscheduler.internal.config;

import com.google.common.base.MoreObjects;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.executor.internal.config.AsyncProcessorConfigException;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerAlertService;
import com.lanritec.platform.executor.jobscheduler.internal.scheduletype.JobSchedule;
import com.lanritec.platform.executor.jobscheduler.internal.scheduletype.MultipleTimesDaySchedule;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;
import com.lanritec.platform.executor.jobscheduler.scheduler.Job;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A job scheduler rule (Rule-Async-JobScheduler) as the scheduler uses it: its activity, access
 * context, schedule, the nodes it applies to and whether it is enabled.
 * <p>
 * The rule's properties: pyPurpose (the job's name), pzInsKey, pyRuleSet, pyRuleSetLocked,
 * pyIsEnabled ("true"/"false"), pyClassName and pyActivityName (the activity), pyActivityParameters
 * (a page list of pyName / pyValue), pyAccessGroup, pyAccessGroupContext (run in the system runtime
 * context), pyApplicableTo (an {@link Applicable} value), pyNodeTypes (comma separated; none: every
 * node), pyScheduleName ("MultipleTimesDay" with the page pyPattern, or "Startup").
 * </p>
 */
public class JobScheduleConfig {
    /**
     * These names are matched exactly and case-sensitively against pyScheduleName. Any other name
     * makes the constructor fail.
     */
    public static final String MULTIPLE_TIMES_DAY = "MultipleTimesDay";
    public static final String STARTUP = "Startup";

    /** On which nodes a job runs; schedules the job accordingly. */
    public enum Applicable {
        /** Each associated node runs the job. */
        ALL_ASSOCIATED_NODES("AllAssociatedNodes"),
        /** One node of the cluster runs the job. */
        ANY_ONE_ASSOCIATED_NODE("AnyOneAssociatedNode");

        private final String value;

        Applicable(String aValue) {
            value = aValue;
        }

        public String getValue() {
            return value;
        }

        /**
         * Start-up is checked first, so a start-up job goes to scheduleAtStartup whatever its
         * applicability and never asks for its null recurrence. Otherwise ANY_ONE_ASSOCIATED_NODE
         * goes to scheduleAtClusterLevel and ALL_ASSOCIATED_NODES to per-node schedule, both with
         * the pattern's recurrence.
         */
        public void schedule(JobScheduleConfig aConfig, SchedulerService aScheduler, Job aJob) {
            if (aConfig.isStartup()) {
                aScheduler.scheduleAtStartup(aJob);
            } else if (this == ANY_ONE_ASSOCIATED_NODE) {
                aScheduler.scheduleAtClusterLevel(aJob, aConfig.getRecurrence());
            } else {
                aScheduler.schedule(aJob, aConfig.getRecurrence());
            }
        }

        /**
         * The match is exact and case-sensitive on the stored value: "AnyOneAssociatedNode" maps
         * to a constant, while "anyoneassociatednode" or "ANY_ONE_ASSOCIATED_NODE" throws.
         */
        static Applicable of(String aValue) throws JobSchedulerConfigException {
            for (Applicable applicable : values()) {
                if (applicable.value.equals(aValue)) {
                    return applicable;
                }
            }
            throw new JobSchedulerConfigException("Unknown applicability: " + aValue);
        }
    }

    private final String name;
    private final String handle;
    private final String ruleSet;
    private final boolean rulesetLocked;
    private final boolean enabled;
    private final String associatedClass;
    private final String activityName;
    private final Map<String, String> activityParameters;
    private final String accessGroup;
    private final boolean useSystemRuntimeContext;
    private final Applicable applicable;
    private final Set<String> associatedNodeTypes;
    /**
     * Computed once at construction, so a later change in the node's classification is not seen by
     * this instance.
     */
    private final boolean applicableToThisNode;
    private final String scheduleName;
    private final JobSchedule schedule;
    /**
     * The only non-final field. RegistrationEligibilityService lets a start-up job register again
     * after the first registration when this flag is set.
     */
    private boolean adhocRun;

    public JobScheduleConfig(ClipboardPage aRule, RecurrencePatternFactory aPatterns, NodeClassification aNodeClassification,
            JobSchedulerAlertService aAlertService) throws AsyncProcessorConfigException {
        // The name is read first so that the alert in the catch below can name the job.
        name = aRule.getString("pyPurpose");
        handle = aRule.getString("pzInsKey");
        ruleSet = aRule.getString("pyRuleSet");
        // Only the exact string "true" counts here and for the other flags; "TRUE", "yes" or an
        // empty value all give false.
        rulesetLocked = "true".equals(aRule.getString("pyRuleSetLocked"));
        enabled = "true".equals(aRule.getString("pyIsEnabled"));
        associatedClass = aRule.getString("pyClassName");
        activityName = aRule.getString("pyActivityName");
        accessGroup = aRule.getString("pyAccessGroup");
        useSystemRuntimeContext = "true".equals(aRule.getString("pyAccessGroupContext"));
        Map<String, String> parameters = new LinkedHashMap<>();
        // A null result, meaning no parameter list, leaves the map empty.
        ClipboardProperty list = aRule.getIfPresent("pyActivityParameters");
        if (list != null) {
            for (Iterator<?> it = list.iterator(); it.hasNext();) {
                ClipboardPage parameter = ((ClipboardProperty) it.next()).getPageValue();
                // A repeated pyName keeps its first position in the LinkedHashMap but takes the
                // last pyValue. Otherwise the order follows the page list.
                parameters.put(parameter.getString("pyName"), parameter.getString("pyValue"));
            }
        }
        activityParameters = Collections.unmodifiableMap(parameters);
        Set<String> types = new LinkedHashSet<>();
        // Entries are trimmed, blank ones are dropped, and the set removes duplicates. For
        // example, " A, ,B,A" gives {A, B}, and an empty value gives an empty set.
        for (String type : aRule.getString("pyNodeTypes").split(",")) {
            if (!type.isBlank()) {
                types.add(type.trim());
            }
        }
        associatedNodeTypes = Collections.unmodifiableSet(types);
        // An empty set applies to every node; otherwise one shared type is enough, compared
        // exactly. For example, job types {A, B} on a node enabled for {B, C} gives true.
        applicableToThisNode = types.isEmpty() || aNodeClassification.getNodeTypesEnabledOnCurrentNode().stream().anyMatch(types::contains);
        scheduleName = aRule.getString("pyScheduleName");
        try {
            String applicableTo = aRule.getString("pyApplicableTo");
            // An empty value defaults to ALL_ASSOCIATED_NODES. Any other text must match an
            // Applicable value or of throws.
            applicable = applicableTo.isEmpty() ? Applicable.ALL_ASSOCIATED_NODES : Applicable.of(applicableTo);
            if (MULTIPLE_TIMES_DAY.equals(scheduleName)) {
                schedule = new MultipleTimesDaySchedule(name, aRule.getPage("pyPattern"), aPatterns);
            } else if (STARTUP.equals(scheduleName)) {
                // Start-up jobs keep no schedule object, so getRecurrence returns null and
                // toString prints the schedule name instead.
                schedule = null;
            } else {
                throw new JobSchedulerConfigException(String.format("[%s] Unknown schedule: %s", name, scheduleName));
            }
        } catch (JobSchedulerConfigException e) {
            // Only the exceptions caught here are alerted, and each one is rethrown, so the caller
            // still sees the construction fail.
            aAlertService.alert(name, e.getMessage());
            throw e;
        }
    }

    /** A copy of the configuration (e.g. for an ad hoc run). */
    public JobScheduleConfig(JobScheduleConfig aOther) {
        name = aOther.name;
        handle = aOther.handle;
        ruleSet = aOther.ruleSet;
        rulesetLocked = aOther.rulesetLocked;
        enabled = aOther.enabled;
        associatedClass = aOther.associatedClass;
        activityName = aOther.activityName;
        // The collections are shared, not copied. They are unmodifiable, so neither the copy nor
        // the original can change the other's parameters or node types.
        activityParameters = aOther.activityParameters;
        accessGroup = aOther.accessGroup;
        useSystemRuntimeContext = aOther.useSystemRuntimeContext;
        applicable = aOther.applicable;
        associatedNodeTypes = aOther.associatedNodeTypes;
        applicableToThisNode = aOther.applicableToThisNode;
        scheduleName = aOther.scheduleName;
        schedule = aOther.schedule;
        // adhocRun is copied too, but calling setAdhocRun on the copy afterwards leaves the
        // original unchanged.
        adhocRun = aOther.adhocRun;
    }

    public String getName() {
        return name;
    }

    public String getHandle() {
        return handle;
    }

    public String getRuleSet() {
        return ruleSet;
    }

    public boolean isRulesetLocked() {
        return rulesetLocked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAssociatedClass() {
        return associatedClass;
    }

    public String getActivityName() {
        return activityName;
    }

    public Map<String, String> getActivityParameters() {
        return activityParameters;
    }

    public String getAccessGroup() {
        return accessGroup;
    }

    public boolean isUseSystemRuntimeContext() {
        return useSystemRuntimeContext;
    }

    public Applicable getApplicable() {
        return applicable;
    }

    public Set<String> getAssociatedNodeTypes() {
        return associatedNodeTypes;
    }

    /** Whether one of this node's types is among the job's node types (a job without any applies to every node). */
    public boolean isApplicableToThisNode() {
        return applicableToThisNode;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public boolean isStartup() {
        // Tests the raw schedule name rather than a null schedule, in line with the constructor's
        // STARTUP branch.
        return STARTUP.equals(scheduleName);
    }

    /** The schedule's recurrence; none for a start-up job. */
    public RecurrencePattern getRecurrence() {
        return schedule == null ? null : schedule.getRecurrence();
    }

    public boolean isAdhocRun() {
        return adhocRun;
    }

    /**
     * The flag matters only for start-up jobs, because isEligibleForRegistration reads it only
     * after finding the job to be a start-up job.
     */
    public void setAdhocRun(boolean aAdhocRun) {
        adhocRun = aAdhocRun;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", name).add("handle", handle).add("enabled", enabled).add("activity", associatedClass + "." + activityName)
                .add("accessGroup", accessGroup).add("systemRuntimeContext", useSystemRuntimeContext).add("applicable", applicable)
                .add("nodeTypes", associatedNodeTypes).add("schedule", schedule == null ? scheduleName : schedule).add("adhoc", adhocRun).toString();
    }
}
