/*
 * Checks the container that keeps one associate-requestor manager per main requestor id, where
 * each manager holds one associated requestor per calling thread name. Every test instance builds
 * its own injector, so the container, session provider and async event manager are new for each
 * test. The event manager is destroyed after each test to stop its threads. An
 * AssociateRequestorEvent carrying a requestor id makes the event threads destroy that requestor,
 * which the tests see by polling the session provider until it returns null.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.bushe.event.EventBus;
import com.lanritec.pegarules.priv.lifecycle.ShutdownEvent;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.associaterequestor.ConfigData;
import com.lanritec.pegarules.session.external.associaterequestor.PassivationBlocker;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.mgmt.authentication.IAuthenticationState;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorManager;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorManagerContainer;
import com.lanritec.platform.web.session.requestor.associaterequestor.InitialConfigData;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent.AssociateRequestorAsyncEventManager;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent.AssociateRequestorEvent;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** WEB-3: associated requestors, their async destroy event and the passivation blocker. */
class AssociateRequestorManagerContainerImplTest {
    private final Injector injector = Guice.createInjector(new PlatformModule());
    private final AssociateRequestorManagerContainer container = injector.getInstance(AssociateRequestorManagerContainer.class);
    private final PRSessionProviderForModules sessions = injector.getInstance(PRSessionProviderForModules.class);
    private final IAuthenticationState auth = new IAuthenticationState() { };
    /**
     * The arguments are user, main requestor id and access group. The anonymous authentication
     * state is set here so the test can check that the requestor carries this very object.
     */
    private final ConfigData config = new InitialConfigData.Builder("operator@acme", "HMAIN1", "Acme:Users").setAuthenticationState(auth).build();

    @AfterEach
    void stop() {
        // Stops the event threads so they do not outlive the test that started them.
        injector.getInstance(AssociateRequestorAsyncEventManager.class).destroy();
    }

    /**
     * Polls up to 200 times at 25 ms, about 5 seconds, then asserts once more so that a timeout
     * fails the test.
     */
    private static void await(BooleanSupplier aCondition) throws InterruptedException {
        for (int i = 0; i < 200 && !aCondition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(aCondition.getAsBoolean());
    }

    private static boolean eventThreadsAlive() {
        // Scans every live thread in the JVM for the exact name the event manager gives its
        // threads.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && t.getName().equals("AsyncAsociateRequestorDestroy"));
    }

    @Test
    void associateARequestorAndDestroyItThroughTheAsyncEvent() throws Exception {
        assertTrue(container.isFeatureEnabled());
        AssociateRequestorManager manager = container.getAssociateRequestorManager("HMAIN1", "thread-A", config, true,
                Map.of("pyCity", "Oslo", "pyAddress.pyCity", "x")).get();
        String id = manager.getAssociateRequestorId("thread-A").get();
        IPRRequestor requestor = sessions.getRequestor(id);
        // Only the plain key reaches the requestor's parameters; the dotted "pyAddress.pyCity"
        // entry is left out.
        assertEquals(Map.of("pyCity", "Oslo"), requestor.getParameters());
        assertSame(auth, requestor.getAuthenticationState());

        // the same thread keeps its requestor, another thread gets its own
        assertSame(manager, container.getAssociateRequestorManager("HMAIN1", "thread-A", config, true, Map.of()).get());
        container.getAssociateRequestorManager("HMAIN1", "thread-B", config, true, Map.of());
        // Thread-A and thread-B each got their own requestor under HMAIN1, so the main id lists
        // two.
        assertEquals(2, container.getAssociateRequestors("HMAIN1").size());
        // With no config and no creation, an existing manager for the main id is still returned,
        // whatever the thread name.
        assertSame(manager, container.getAssociateRequestorManager("HMAIN1", "other", null, false, null).get());

        injector.getInstance(AssociateRequestorAsyncEventManager.class).triggerEvent(new AssociateRequestorEvent(id));
        // The event is handled on another thread, so the test waits for the requestor to disappear
        // rather than checking at once.
        await(() -> sessions.getRequestor(id) == null);
        assertEquals(1, container.getAssociateRequestors("HMAIN1").size());
        assertFalse(manager.getAssociateRequestorId("thread-A").isPresent());
        container.getAssociateRequestorManager("HMAIN1", "thread-A", config, true, Map.of());
        // After the destroy, asking again for thread-A creates a new requestor with a different id
        // in the same manager.
        assertNotEquals(id, manager.getAssociateRequestorId("thread-A").get());
    }

    @Test
    void lookupsWithoutAMainIdOrConfig() {
        // An empty main id, a missing config, or creation turned off for an unknown main id all
        // yield an empty Optional.
        assertFalse(container.getAssociateRequestorManager("", "thread-A", config, true, Map.of()).isPresent());
        assertFalse(container.getAssociateRequestorManager("HNONE", "thread-A", null, true, Map.of()).isPresent());
        assertFalse(container.getAssociateRequestorManager("HNONE", "thread-A", config, false, Map.of()).isPresent());
        // An unknown main id gives an empty list, not null.
        assertEquals(List.of(), container.getAssociateRequestors("HNONE"));
        container.getAssociateRequestorManager("HMAIN2", "thread-A", config, true, Map.of());
        container.removeAssociateRequestorManager("HMAIN2");
        assertEquals(List.of(), container.getAssociateRequestors("HMAIN2"));
    }

    @Test
    void configNeedsUserAccessGroupAndMainRequestor() {
        assertEquals("UserName is mandatory",
                assertThrows(IllegalArgumentException.class, () -> new InitialConfigData.Builder(" ", "HMAIN1").build()).getMessage());
        assertEquals("AccessGroup is mandatory",
                assertThrows(IllegalArgumentException.class, () -> new InitialConfigData.Builder("op", "HMAIN1").build()).getMessage());
        assertEquals("MainRequestorId is mandatory",
                assertThrows(IllegalArgumentException.class, () -> new InitialConfigData.Builder("op", null, "AG").build()).getMessage());
    }

    @Test
    void eventThreadsStopOnPrepareToStop() throws Exception {
        AssociateRequestorAsyncEventManager events = injector.getInstance(AssociateRequestorAsyncEventManager.class);
        container.getAssociateRequestorManager("HMAIN3", "thread-A", config, true, Map.of());
        String id = container.getAssociateRequestors("HMAIN3").get(0);
        // A "restart" shutdown leaves the event threads running, so the destroy event below is
        // still handled.
        EventBus.publish(new ShutdownEvent("restart"));
        events.triggerEvent(new AssociateRequestorEvent(id));
        await(() -> sessions.getRequestor(id) == null);
        assertTrue(eventThreadsAlive());

        // "prepare_to_stop" ends the event threads. An event triggered afterwards is not handled,
        // so the requestor still exists 100 ms later.
        EventBus.publish(new ShutdownEvent("prepare_to_stop"));
        await(() -> !eventThreadsAlive());
        String other = sessions.createRequestor("ASSOCIATED").getRequestorId();
        events.triggerEvent(new AssociateRequestorEvent(other));
        Thread.sleep(100);
        assertTrue(sessions.getRequestor(other) != null);
    }

    @Test
    void passivationIsBlockedWhileABlockerIsHeld() {
        PassivationBlocker blocker = injector.getInstance(PassivationBlocker.class);
        // init ties the blocker to HMAIN1. While the block is held, passivation attempts fail and
        // a 50 ms wait returns false. Once the block is released, passivation succeeds, and during
        // passivation a new block is refused until releaseForActiavtion is called.
        blocker.init("HMAIN1");
        assertTrue(blocker.attemptToBlockPassivation("HMAIN1"));
        assertFalse(blocker.attemptPassivation());
        assertFalse(blocker.waitForPassivation(50));
        blocker.releaseForPassivation("HMAIN1");
        assertTrue(blocker.attemptPassivation());
        assertFalse(blocker.attemptToBlockPassivation());
        blocker.releaseForActiavtion();
        assertTrue(blocker.waitForPassivation(50));
        // The state reads 1 here, and clearForReuse puts it back to 0.
        assertEquals(1, ((PassivationBlockerImpl) blocker).getPassivationBlockerState());
        blocker.clearForReuse();
        assertEquals(0, ((PassivationBlockerImpl) blocker).getPassivationBlockerState());
    }
}
