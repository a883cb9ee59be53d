// Stand-in for the engine's rule resolution statistics: the kinds of circumstancing of a rule.
package com.lanritec.pegarules.priv.database;

public final class RuleResolutionStatistics {
    private RuleResolutionStatistics() {
    }

    /** NONE for a base rule, PROPERTY for a rule circumstanced on a property's value. */
    public enum CircumstanceType {
        NONE,
        PROPERTY
    }
}
