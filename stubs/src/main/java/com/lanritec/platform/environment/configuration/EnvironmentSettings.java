// Stand-in for the platform's factory of environment settings.
package com.lanritec.platform.environment.configuration;

public final class EnvironmentSettings {
    private EnvironmentSettings() {
    }

    public static <T> EnvironmentSetting<T> env(String aName, T aDefaultValue, String aDescription) {
        return new EnvironmentSetting<>(aName, aDefaultValue, aDescription);
    }

    public static String describe(String aDescription) {
        return aDescription;
    }
}
