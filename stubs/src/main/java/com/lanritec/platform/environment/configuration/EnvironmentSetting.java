// Stand-in for the platform's environment setting: a name, its default value (whose type is the
// setting's) and a description.
package com.lanritec.platform.environment.configuration;

public final class EnvironmentSetting<T> {
    private final String name;
    private final T defaultValue;
    private final String description;

    EnvironmentSetting(String aName, T aDefaultValue, String aDescription) {
        name = aName;
        defaultValue = aDefaultValue;
        description = aDescription;
    }

    public String getName() {
        return name;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name + " (" + description + ")";
    }
}
