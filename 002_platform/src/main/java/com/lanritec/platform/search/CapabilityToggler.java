package com.lanritec.platform.search;

import com.lanritec.pegarules.priv.search.nextgen.SearchCapability;

import java.util.Map;

/**
 * Supplies the switch of each capability it governs.
 */
public interface CapabilityToggler
{
    Map<SearchCapability, Toggler> provideTogglers();

    interface Toggler
    {
        void toggle();
    }
}
