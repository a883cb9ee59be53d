package com.lanritec.platform.executor.jobscheduler.internal.config;

/**
 * The units of a job rule's "multiple times a day" interval, as the rule's pyTimeUnitOptions holds them.
 */
public enum TimeUnitOptions {
    HOUR("Hours"), MINUTES("Minutes"), SECONDS("Seconds");

    private final String value;

    TimeUnitOptions(String aValue) {
        value = aValue;
    }

    public String getValue() {
        return value;
    }
}
