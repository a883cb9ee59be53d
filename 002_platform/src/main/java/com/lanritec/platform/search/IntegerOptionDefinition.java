package com.lanritec.platform.search;

/**
 * A whole-number option of the search connector: its setting and its fallback.
 */
public interface IntegerOptionDefinition
{
    String getSettingName();

    int getDefaultValue();
}
