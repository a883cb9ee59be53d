// Stand-in for the platform's environment configuration: the value of an environment setting is
// the node setting env/<name>, read as the type of the setting's default; the default when it is
// not set or does not read as that type.
package com.lanritec.platform.environment.configuration;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.LogHelper;

import javax.inject.Inject;

public class Configuration {
    private static final LogHelper oLog = new LogHelper(Configuration.class);

    private final SystemSettings settings;

    @Inject
    public Configuration(SystemSettings aSettings) {
        settings = aSettings;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EnvironmentSetting<T> aSetting) {
        T defaultValue = aSetting.getDefaultValue();
        String text = settings.getDynamic("env", aSetting.getName());
        if (text == null || defaultValue == null) {
            return text == null ? defaultValue : (T) text;
        }
        text = text.trim();
        try {
            if (defaultValue instanceof Integer) {
                return (T) Integer.valueOf(text);
            }
            if (defaultValue instanceof Long) {
                return (T) Long.valueOf(text);
            }
            if (defaultValue instanceof Boolean) {
                return (T) Boolean.valueOf(text);
            }
        } catch (NumberFormatException e) {
            oLog.warn("Setting env/%s is not a number: '%s'; using %s", aSetting.getName(), text, defaultValue);
            return defaultValue;
        }
        return (T) text;
    }
}
