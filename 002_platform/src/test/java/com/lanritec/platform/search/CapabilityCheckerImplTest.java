/*
 * Tests CapabilityCheckerImpl as PlatformModule wires it, with one extra CapabilityAction for
 * ES_SEARCH_DATA added to the Guice set of actions. The action counts its runs in a shared
 * counter, which shows whether the checker called it. Depending on the flag it either returns one
 * issue or throws. Execution is gated by activation, which toggle switches.
 */
package com.lanritec.platform.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;
import com.lanritec.pegarules.priv.search.nextgen.CapabilityAction;
import com.lanritec.pegarules.priv.search.nextgen.CapabilityChecker;
import com.lanritec.pegarules.priv.search.nextgen.ExecutionResult;
import com.lanritec.pegarules.priv.search.nextgen.SearchCapability;
import com.lanritec.platform.PlatformModule;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** IDX-1: the capability gate, each capability activated by its setting. */
class CapabilityCheckerImplTest {
    /**
     * JUnit creates a new test instance for each test method, so the counter starts at zero in
     * each test.
     */
    private final AtomicInteger runs = new AtomicInteger();

    /**
     * Each call builds its own injector, binding an action that throws when aFailing is true and
     * otherwise returns the single issue "one issue".
     */
    private CapabilityChecker checker(boolean aFailing) {
        CapabilityAction action = new CapabilityAction() {
            public SearchCapability getCapability() { return SearchCapability.ES_SEARCH_DATA; }
            public String getName() { return "count"; }
            public String describeOnFailure() { return "count again"; }
            public ExecutionResult execute() {
                runs.incrementAndGet();
                if (aFailing) {
                    throw new IllegalStateException("broken");
                }
                return ExecutionResult.resultOf(List.of("one issue"));
            }
        };
        Injector injector = Guice.createInjector(new PlatformModule(), new AbstractModule() {
            @Override
            protected void configure() {
                // Adds the action to the CapabilityAction set binding that the checker is built
                // from.
                Multibinder.newSetBinder(binder(), CapabilityAction.class).addBinding().toInstance(action);
            }
        });
        return injector.getInstance(CapabilityChecker.class);
    }

    @Test
    void settingGatesTheActionAndToggleSwitchesIt() {
        CapabilityCheckerImpl checker = (CapabilityCheckerImpl) checker(false);
        assertFalse(checker.isActivated(SearchCapability.ES_SEARCH_DATA));
        // The capability is inactive, so execute reports success without calling the action, and
        // the run count stays 0.
        assertTrue(checker.execute(SearchCapability.ES_SEARCH_DATA).isSuccessful());
        assertEquals(0, runs.get());

        // toggle returns the new activation state, which is true after the first switch.
        assertTrue(checker.toggle(SearchCapability.ES_SEARCH_DATA));
        assertTrue(checker.isActivated(SearchCapability.ES_SEARCH_DATA));
        assertEquals(List.of("one issue"), checker.execute(SearchCapability.ES_SEARCH_DATA).getIssues());
        assertEquals(1, runs.get());

        // an activated capability without an action is refused
        checker.toggle(SearchCapability.ES_INITIALIZE_EMBEDDED_CLUSTER);
        // This capability is activated but has no bound action, so execute throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> checker.execute(SearchCapability.ES_INITIALIZE_EMBEDDED_CLUSTER));
        // A second toggle switches the capability back off.
        checker.toggle(SearchCapability.ES_SEARCH_DATA);
        assertFalse(checker.isActivated(SearchCapability.ES_SEARCH_DATA));
    }

    @Test
    void failingActionBecomesFailureResult() {
        CapabilityCheckerImpl checker = (CapabilityCheckerImpl) checker(true);
        checker.toggle(SearchCapability.ES_SEARCH_DATA);
        // The action's exception does not propagate. It becomes an unsuccessful result whose only
        // issue is the exception message.
        ExecutionResult result = checker.execute(SearchCapability.ES_SEARCH_DATA);
        assertFalse(result.isSuccessful());
        assertEquals(List.of("broken"), result.getIssues());
    }
}
