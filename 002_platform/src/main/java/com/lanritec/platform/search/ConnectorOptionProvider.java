package com.lanritec.platform.search;

import java.time.Duration;

/**
 * Supplies the search connector's options from the settings.
 */
public interface ConnectorOptionProvider
{
    int provideIntegerOption(IntegerOptionDefinition option);

    Duration provideTimeout(TimeoutDefinition timeout);
}
