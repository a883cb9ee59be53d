package com.lanritec.platform.search;

import java.time.Duration;
import java.time.temporal.TemporalUnit;

/**
 * A timeout of the search connector: its setting, the setting's unit and its fallback.
 */
public interface TimeoutDefinition
{
    String getSettingName();

    TemporalUnit getSettingTimeUnit();

    Duration getDefaultTimeout();
}
