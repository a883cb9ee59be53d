package com.lanritec.platform.search;

import com.lanritec.pegarules.priv.search.nextgen.SearchCapability;

import java.util.Map;

/**
 * Supplies the activation rule of each capability it governs.
 */
public interface CapabilityActivator
{
    Map<SearchCapability, Checker> provideCapabilityActivationRules();

    /** The rule of the capability, or null when this activator has none for it. */
    Checker provideCapabilityActivationRule(SearchCapability capability);

    interface Checker
    {
        boolean accepts();
    }
}
