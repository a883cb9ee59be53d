/*
 * Checks the registrar that records query parameters under partition names and answers whether a
 * parameter map was registered. The second argument of isRegistered checks every value when true
 * and only the secured parameters when false. As the cases show, pyActivity's value is always
 * compared, while id is compared only when every value is checked. Clearing one partition leaves
 * the others in place, clear() with no argument empties all of them, and copy gives an independent
 * registrar.
 */
package com.lanritec.platform.web.session.security.urltamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.lanritec.pegarules.session.security.urltamp.PartitionedQueryParamRegistrar;
import com.lanritec.platform.PlatformModule;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** WEB-2: query parameters registered per partition, checked for tampering. */
class PartitionedQueryParamRegistrarImplTest {
    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * registrar.
     */
    private final PartitionedQueryParamRegistrar registrar = Guice.createInjector(new PlatformModule()).getInstance(PartitionedQueryParamRegistrar.class);

    @Test
    void registeredParamsPerPartition() {
        registrar.register("harness", Map.of("pyActivity", "Show", "id", "1"));
        registrar.register("portal", Map.of("pyStream", "Home"));

        assertTrue(registrar.isRegistered(Map.of("pyActivity", "Show", "id", "1"), true));
        assertTrue(registrar.isRegistered(Map.of("pyStream", "Home"), true));
        // only the secured parameters must keep their values, unless all are validated
        assertTrue(registrar.isRegistered(Map.of("pyActivity", "Show", "id", "2"), false));
        // The same map fails once every value is checked, because id changed from "1" to "2".
        assertFalse(registrar.isRegistered(Map.of("pyActivity", "Show", "id", "2"), true));
        assertFalse(registrar.isRegistered(Map.of("pyActivity", "Delete", "id", "1"), false));
        // An empty map is never reported as registered.
        assertFalse(registrar.isRegistered(Map.of(), false));

        registrar.clear("harness");
        assertFalse(registrar.isRegistered(Map.of("pyActivity", "Show", "id", "1"), true));
        assertTrue(registrar.isRegistered(Map.of("pyStream", "Home"), true));
        // A cleared partition takes new registrations as before.
        registrar.register("harness", Map.of("pyActivity", "Edit"));
        assertTrue(registrar.isRegistered(Map.of("pyActivity", "Edit"), true));

        registrar.clear();
        assertFalse(registrar.isRegistered(Map.of("pyStream", "Home"), true));
    }

    @Test
    void clearingAnUnknownPartitionAddsNone() {
        registrar.clear("unknown");
        // Clearing a partition that was never registered creates no entry for it, so the registrar
        // still prints as an empty map.
        assertEquals("{}", registrar.toString());
        assertFalse(registrar.isRegistered(Map.of("pyStream", "Home"), false));
    }

    @Test
    void aCopyIsDeepAndStillKnowsTheSecuredParams() {
        registrar.register("harness", Map.of("pyActivity", "Show", "id", "1"));
        PartitionedQueryParamRegistrar copy = registrar.copy();
        assertNotSame(registrar, copy);
        // Registering into the copy leaves the original unchanged, so the copy holds its own
        // partition data.
        copy.register("harness", Map.of("pyActivity", "Edit"));
        assertFalse(registrar.isRegistered(Map.of("pyActivity", "Edit"), true));
        // The copy still compares pyActivity and lets id differ, just as the original does.
        assertTrue(copy.isRegistered(Map.of("pyActivity", "Show", "id", "9"), false));
        assertFalse(copy.isRegistered(Map.of("pyActivity", "Other", "id", "1"), false));
    }
}
