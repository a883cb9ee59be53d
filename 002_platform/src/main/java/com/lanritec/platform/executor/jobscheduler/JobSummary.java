/*
 * A read-only view of a registered job scheduler rule. getEnabled and getApplicable return the
 * rule's text values, not booleans or enum constants.
 */
package com.lanritec.platform.executor.jobscheduler;

import java.util.Set;

/**
 * A registered job scheduler rule in brief.
 */
public interface JobSummary {
    String getRuleSet();

    boolean isRuleSetLocked();

    String getName();

    String getScheduleName();

    String getEnabled();

    String getApplicable();

    boolean isStartup();

    Set<String> getAssociatedNodeTypes();

    String getHandle();
}
