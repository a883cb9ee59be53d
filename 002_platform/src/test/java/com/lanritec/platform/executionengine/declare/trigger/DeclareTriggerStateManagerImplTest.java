/*
 * Checks the per-class disabled lists of the declare trigger state manager. Requests built through
 * its builder disable or enable triggers by class and event name, and the lists read back show
 * that order is kept, repeats are ignored, and classes do not affect one another.
 */
package com.lanritec.platform.executionengine.declare.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.lanritec.pegarules.exec.internal.declare.infengine.DeclareTriggerStateManager;
import com.lanritec.platform.PlatformModule;

import java.util.List;

import org.junit.jupiter.api.Test;

/** DT-1: disabled declare triggers per class. */
class DeclareTriggerStateManagerImplTest {
    @Test
    void disableTwoEnableOneOtherClassUnaffected() {
        DeclareTriggerStateManager manager = Guice.createInjector(new PlatformModule()).getInstance(DeclareTriggerStateManager.class);
        manager.disableDeclareTriggers(manager.getDeclareTriggerRequestBuilder()
                .addTrigger("Work-Claim", "OnSave").addTrigger("Work-Claim", "OnDelete").addTrigger("Data-Party", "OnSave").build());
        // Disabling OnSave again for Work-Claim adds no second entry, and the list keeps the order
        // in which triggers were first disabled.
        manager.disableDeclareTriggers(manager.getDeclareTriggerRequestBuilder().addTrigger("Work-Claim", "OnSave").build());
        assertEquals(List.of("OnSave", "OnDelete"), manager.getDisabledTriggersForClass("Work-Claim"));

        // Enabling a trigger that was never disabled, on Work-Other, leaves that class with an
        // empty list.
        manager.enableDeclareTriggers(manager.getDeclareTriggerRequestBuilder()
                .addTrigger("Work-Claim", "OnSave").addTrigger("Work-Other", "OnSave").build());
        assertEquals(List.of("OnDelete"), manager.getDisabledTriggersForClass("Work-Claim"));
        assertEquals(List.of("OnSave"), manager.getDisabledTriggersForClass("Data-Party"));
        assertTrue(manager.getDisabledTriggersForClass("Work-Other").isEmpty());
    }
}
