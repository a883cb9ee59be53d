// Stand-in for the engine's dynamic system settings: a map filled from a properties file whose keys
// are owner/name. The file is the one the system property lanritec.settings names, else node.properties
// on the class path.
package com.lanritec.pegarules.exec.external.basic;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class SystemSettings {
    private final Properties settings = new Properties();

    public SystemSettings() {
        String file = System.getProperty("lanritec.settings");
        try (InputStream in = file != null ? Files.newInputStream(Paths.get(file))
                : SystemSettings.class.getClassLoader().getResourceAsStream("node.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the settings", e);
        }
    }

    /** The setting, or null when it is not set; a system property owner/name overrides the file. */
    public String getDynamic(String aOwner, String aName) {
        String key = aOwner + "/" + aName;
        return System.getProperty(key, settings.getProperty(key));
    }

    /** The setting owner/name as a whole number, or the default when it is not set. */
    public int getAsInt(String aKey, int aDefault) {
        String value = System.getProperty(aKey, settings.getProperty(aKey));
        return value == null || value.isBlank() ? aDefault : Integer.parseInt(value.trim());
    }

    /** The engine's own setting owner/name; the same map. */
    public String getEngineDynamic(String aOwner, String aName) {
        return getDynamic(aOwner, aName);
    }

    private final java.util.Map<String, java.util.List<SystemSettingsChangeEventListener>> listeners = new java.util.concurrent.ConcurrentHashMap<>();

    /** The setting owner/name, or null when it is not set. */
    public Object getSetting(String aKey) {
        return System.getProperty(aKey, settings.getProperty(aKey));
    }

    /** Tells the listener of each later change of the setting owner/purpose. */
    public void subscribeForSettingChange(String aOwner, String aPurpose, SystemSettingsChangeEventListener aListener) {
        listeners.computeIfAbsent(aOwner + "/" + aPurpose, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(aListener);
    }

    /** Changes the setting owner/purpose (null removes it) and tells its listeners. */
    public void setDynamic(String aOwner, String aPurpose, String aValue) {
        String key = aOwner + "/" + aPurpose;
        if (aValue == null) {
            settings.remove(key);
        } else {
            settings.setProperty(key, aValue);
        }
        listeners.getOrDefault(key, java.util.Collections.emptyList()).forEach(l -> l.onEvent(new SystemSettingsChangeEvent(aOwner, aPurpose)));
    }
}
