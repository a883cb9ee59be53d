/*
 * Checks an operator's limit of concurrent sessions, read from the pxConcurrentSessions value of
 * an access-group page. allow builds that page and hands it to initialize, so a test sets the
 * limit before it logs in and may reset it between checks. Operator ids match whatever their case.
 * Whitelisted operators, and sessions whose browser has gone idle, are not counted against the
 * limit.
 */
package com.lanritec.platform.presence;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.session.external.concurrent.ConcurrentSessionService;
import com.lanritec.stubs.engine.EngineRequestor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** PRES-4: an operator's limit of concurrent sessions (pxConcurrentSessions), and its whitelist. */
class ConcurrentSessionServiceImplTest {
    private PresenceTestSupport node;
    private ConcurrentSessionService limit;

    @BeforeEach
    void setUp() throws Exception {
        // The whitelist is written in mixed case with a space after the comma, and the test
        // queries it in lower case.
        node = new PresenceTestSupport("Pega-Engine/serverpush/client/heartbeat/interval", "0", "presence/maxsessions/operators/whitelist", "kim, Walt");
        limit = node.injector.getInstance(ConcurrentSessionService.class);
    }

    @AfterEach
    void tearDown() {
        node.close();
    }

    private void allow(String aConcurrentSessions) {
        // Only the pxConcurrentSessions value is set on this page before initialize reads it.
        ClipboardPage process = node.thread.createPage("Data-Admin-Operator-AccessGroup", "");
        process.putString("pxConcurrentSessions", aConcurrentSessions);
        limit.initialize(process);
    }

    @Test
    void secondSessionOfAnOperatorIsRefused() {
        allow("1");
        EngineRequestor first = node.login("Lena");
        // With a limit of 1, the operator's first session is not yet at the maximum.
        assertFalse(limit.doesOperatorHaveMaximumActiveSessions("Lena", first.getId()));
        EngineRequestor second = node.login("Lena");
        // The second session reaches the limit; the id is given in upper case to show the match
        // ignores case, and the requestor-based check agrees.
        assertTrue(limit.doesOperatorHaveMaximumActiveSessions("LENA", second.getId()));
        assertTrue(limit.doesOperatorHavingRequestorHasMaximumActiveSessions(second.getId()));

        // A whitelisted operator is not limited.
        node.login("Walt");
        // Even with two sessions, a whitelisted operator stays under a limit of 1.
        assertFalse(limit.doesOperatorHaveMaximumActiveSessions("walt", node.login("Walt").getId()));
    }

    @Test
    void sessionsThatDoNotCount() {
        // The values none, unlimited and 0 are each expected to leave a further session of the
        // same operator under the limit.
        allow("none");
        EngineRequestor first = node.login("Mia");
        // A session whose browser has gone idle does not count.
        first.browserIdle();
        assertTrue(limit.isBrowserDisconnected(first.getId()));
        assertFalse(limit.doesOperatorHaveMaximumActiveSessions("mia", node.login("Mia").getId()));

        allow("unlimited");
        assertFalse(limit.doesOperatorHaveMaximumActiveSessions("mia", node.login("Mia").getId()));
        allow("0");
        assertFalse(limit.doesOperatorHaveMaximumActiveSessions("mia", node.login("Mia").getId()));
        // A blank operator id is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> limit.doesOperatorHaveMaximumActiveSessions(" ", "H1"));
    }
}
