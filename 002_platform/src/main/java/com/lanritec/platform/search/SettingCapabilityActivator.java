/*
 * Reads and flips on/off capability switches kept in dynamic system settings under one owner. Each
 * Checker reads its setting anew every time accepts() is called, so a flip made by a Toggler shows
 * in the next check without rebuilding any map. Each Toggler first asks the Checker of its own
 * capability for the current value.
 */
package com.lanritec.platform.search;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.search.nextgen.SearchCapability;

import java.util.EnumMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Activates each capability by its setting Pega-SearchEngine/capability/NAME ("true": on; unset: off);
 * toggling a capability flips its setting.
 */
public class SettingCapabilityActivator implements CapabilityActivator, CapabilityToggler
{
    static final String OWNER = "Pega-SearchEngine";

    private final SystemSettings settings;

    @Inject
    public SettingCapabilityActivator(SystemSettings settings)
    {
        this.settings = settings;
    }

    @Override
    public Map<SearchCapability, Checker> provideCapabilityActivationRules()
    {
        // EnumMap keeps the entries in the enum's declaration order, and the loop gives every
        // capability a rule.
        Map<SearchCapability, Checker> rules = new EnumMap<>(SearchCapability.class);
        for (SearchCapability capability : SearchCapability.values())
        {
            rules.put(capability, provideCapabilityActivationRule(capability));
        }
        return rules;
    }

    @Override
    public Checker provideCapabilityActivationRule(SearchCapability capability)
    {
        // The lambda defers the read, so a Checker built before a change still sees the new value.
        // Any value other than "true" (case ignored), null included, gives false.
        return () -> Boolean.parseBoolean(settings.getDynamic(OWNER, settingName(capability)));
    }

    @Override
    public Map<SearchCapability, Toggler> provideTogglers()
    {
        Map<SearchCapability, Toggler> togglers = new EnumMap<>(SearchCapability.class);
        for (SearchCapability capability : SearchCapability.values())
        {
            // Flips from the current value. An unset setting reads as false, so a first toggle
            // writes "true" and a second writes "false".
            togglers.put(capability, () -> settings.setDynamic(OWNER, settingName(capability),
                    String.valueOf(!provideCapabilityActivationRule(capability).accepts())));
        }
        return togglers;
    }

    private static String settingName(SearchCapability capability)
    {
        // A capability constant FOO maps to the setting capability/FOO under the owner
        // Pega-SearchEngine.
        return "capability/" + capability.name();
    }
}
