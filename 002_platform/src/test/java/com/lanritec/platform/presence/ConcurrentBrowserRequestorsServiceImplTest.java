/*
 * Checks the cluster-wide cap on active browser sessions. A node with a cluster member and a limit
 * of two reaches the cap after two logins. At the cap, static content is blocked for unknown
 * requestors but not for a logged-in one, and ending a session frees a place. Without JUnit mode
 * the limit stays uninitialized and counts nothing. tearDown closes whichever node the test built.
 */
package com.lanritec.platform.presence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanritec.pegarules.priv.session.concurrent.MaximumSessionsReachedException;
import com.lanritec.platform.presence.sessionconcurrency.system.ConcurrentBrowserRequestorsServiceImpl;
import com.lanritec.stubs.engine.EngineRequestor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** PRES-5: the cluster's limit of active browser sessions, counted on the cluster. */
class ConcurrentBrowserRequestorsServiceImplTest {
    /**
     * Built inside each test, since the two tests need different settings.
     */
    private PresenceTestSupport node;

    @AfterEach
    void tearDown() {
        node.close();
    }

    @Test
    void limitReachedAndFreed() throws Exception {
        // The limit applies only in the engine's JUnit mode or on the cloud.
        node = new PresenceTestSupport(true, "node/junitMode", "true", "operatorpresence/maxActiveBrowserSessions", "2",
                "operatorpresence/blockOnMaxActiveBrowserSessions", "true");
        ConcurrentBrowserRequestorsServiceImpl limit = node.injector.getInstance(ConcurrentBrowserRequestorsServiceImpl.class);
        assertTrue(limit.isInitialized());

        EngineRequestor first = node.login("Nora");
        node.login("Otto");
        assertEquals(2, limit.getSessionCount());
        assertTrue(limit.doesReachedMaxAllowedSessions());
        // An id with no session is blocked at the cap, while an id that already holds one of the
        // two places is let through.
        assertTrue(limit.shouldBlockRequestForStaticContent("H-NEW"));
        assertFalse(limit.shouldBlockRequestForStaticContent(first.getId()));
        // At the cap, onExceedMaxSessions throws instead of returning.
        assertThrows(MaximumSessionsReachedException.class, limit::onExceedMaxSessions);

        // Ending a session frees its place.
        first.destroy();
        // destroy removes the session, so the count drops from 2 to 1, below the limit of 2.
        assertEquals(1, limit.getSessionCount());
        assertFalse(limit.doesReachedMaxAllowedSessions());
    }

    @Test
    void noLimitOutsideJUnitModeAndCloud() throws Exception {
        // A limit of 1 is set but JUnit mode is not, so the two logins that follow must neither
        // initialize the limit nor be counted.
        node = new PresenceTestSupport(true, "operatorpresence/maxActiveBrowserSessions", "1");
        ConcurrentBrowserRequestorsServiceImpl limit = node.injector.getInstance(ConcurrentBrowserRequestorsServiceImpl.class);
        node.login("Pia");
        node.login("Quin");
        assertFalse(limit.isInitialized());
        assertFalse(limit.doesReachedMaxAllowedSessions());
        assertEquals(0, limit.getSessionCount());
    }
}
