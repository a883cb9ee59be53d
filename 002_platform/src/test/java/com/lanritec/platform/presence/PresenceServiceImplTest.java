/*
 * Exercises the presence service of a node without a cluster. It covers operator queries built
 * from lettered clauses, record lookups by requestor and by operator, and active counts per node.
 * It also covers custom-category attributes and the state a session row takes from login to
 * destroy. Each test gets a fresh node whose presence tables are emptied, and close stops presence
 * afterwards. The operator helper builds the equality clauses that the query tests combine by
 * letter.
 */
package com.lanritec.platform.presence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanritec.pegarules.priv.presence.PresenceRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.presence.PresenceQueryClause;
import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.stubs.engine.EngineRequestor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** PRES-1, PRES-2: the presence service on PostgreSQL, and sessions through the requestor life cycle. */
class PresenceServiceImplTest {
    private PresenceTestSupport node;

    @BeforeEach
    void setUp() throws Exception {
        // A browser that misses no heartbeat at all is idle at once.
        node = new PresenceTestSupport("Pega-Engine/serverpush/client/heartbeat/interval", "0");
    }

    @AfterEach
    void tearDown() {
        node.close();
    }

    private static PresenceQueryClause operator(char aId, String aOperatorId) {
        // An equality clause on operatorId in the Standard category, tagged with the given letter
        // so that the query expression can name it; the false flag is passed as is.
        return PresenceQueryClause.Builder.createEqualsClause(aId, "Standard", "operatorId", aOperatorId, false);
    }

    @Test
    void presenceOfAnOperatorWithTwoSessions() throws Exception {
        EngineRequestor first = node.login("Alice");
        EngineRequestor second = node.login("Alice");
        node.login("Bob");
        PresenceServiceImpl presence = node.presence;
        assertTrue(presence.isStarted());

        // Two sessions of one operator yield one record, and the operator id comes back in lower
        // case.
        List<PresenceRecord> found = presence.queryPresence("A", Arrays.asList(operator('A', "Alice")), "Standard");
        assertEquals(1, found.size());
        assertEquals("alice", found.get(0).getOperatorId());
        assertEquals(PresenceRecord.State.ACTIVE, found.get(0).getState());
        // The letters in the expression match the letters given to the clauses; the ORed query
        // returns one record per operator, 2 here.
        assertEquals(2, presence.queryPresence("A OR B", Arrays.asList(operator('A', "alice"), operator('B', "bob")), "Standard").size());

        assertEquals("alice", presence.getPresenceRecordByRequestorId(first.getId()).getOperatorId());
        assertNull(presence.getPresenceRecordByRequestorId("H-NONE"));
        // Lookups ignore the case of the operator id, and both sessions are found whether the
        // query starts from the operator id or from one of its requestor ids.
        assertEquals(2, presence.activeSessionsForAnOperatorUsingOperatorId("ALICE").get().getSessions().size());
        assertEquals(2, presence.activeSessionsForAnOperatorUsingRequestorId(second.getId()).get().getSessions().size());
        assertEquals(PresenceRecord.State.ACTIVE, presence.getPresenceRecord("alice", "Standard").getState());
        // An operator with no session is reported as OFFLINE rather than as null.
        assertEquals(PresenceRecord.State.OFFLINE, presence.getPresenceRecord("carol", "Standard").getState());
        // The life-cycle manager reaches the same service through the engine's session.
        assertEquals(PresenceRecord.State.ACTIVE, presence.getPresenceLifeCycleEventManager().getPresenceRecordByCacheKey("alice", "shared").getState());
        // All three logins, two for one operator and one for another, are counted on this node;
        // any other node id counts none.
        assertEquals(3, presence.getActiveSessionCount(node.nodeId));
        assertEquals(0, presence.getActiveSessionCount("other-node"));

        // Attributes of a custom category are stored with the operator and read back with its record.
        ClipboardPage chat = node.thread.createPage("Data-OperatorPresence-Chat", "");
        chat.putString("pyStatusMessage", "in a meeting");
        // Spaces and mixed case in the operator id still reach the stored operator, and the call
        // returns true.
        assertTrue(presence.setAttributes(" Alice ", chat));
        PresenceRecord withChat = presence.getPresenceRecord("alice", "Data-OperatorPresence-Chat");
        // The record is cast to its internal type to read the custom attributes page back.
        assertEquals("in a meeting", ((PresenceRecordInternal) withChat).getCustomAttributesPage().getString("pyStatusMessage"));
        // Map attributes (AddAttributes) are not persisted on the database.
        assertFalse(presence.setAttributes("alice", "Data-OperatorPresence-Chat", Collections.singletonMap("pyStatusMessage", "x"), null));

        // Defragmenting leaves the active count unchanged at 3.
        presence.defragmentPresenceSessions();
        assertEquals(3, presence.getActiveSessionCount(node.nodeId));
    }

    @Test
    void queriesThatAreRefused() {
        PresenceServiceImpl presence = node.presence;
        // The expression names clause B, but only clause A is given.
        PresenceRuntimeException missing = assertThrows(PresenceRuntimeException.class,
                () -> presence.queryPresence("A AND B", Arrays.asList(operator('A', "alice")), "Standard"));
        assertEquals("Query Clause doesn't exist for Clause Identifier: B", missing.getMessage());
        // A trailing AND makes the expression itself invalid, which is reported by a different
        // exception from a missing clause.
        assertThrows(InvalidPresenceQueryException.class, () -> presence.queryPresence("A AND", Arrays.asList(operator('A', "alice")), "Standard"));
        // A null clause list and a blank category to return are each refused with a fixed message.
        assertEquals("You should have query clauses.",
                assertThrows(PresenceRuntimeException.class, () -> presence.queryPresence("A", null, "Standard")).getMessage());
        assertEquals("categoryToReturn cannot be null or empty",
                assertThrows(PresenceRuntimeException.class, () -> presence.queryPresence("A", Arrays.asList(operator('A', "alice")), " ")).getMessage());
        // Asking for the session category as the record's category is refused.
        assertThrows(InvalidPresenceQueryException.class,
                () -> presence.getPresenceRecord("alice", "Data-OperatorPresence-Session"));
    }

    @Test
    void sessionThroughItsLifeCycle() throws Exception {
        EngineRequestor requestor = node.login("Dora");
        String id = requestor.getId();
        // A fresh login is stored as state 20 on this node.
        assertEquals("20@" + node.nodeId, node.row(id));

        requestor.update(PresenceRecord.State.AWAY, false);
        // Away maps to 10, activate restores 20, and browser idle sets 5 and marks the session
        // disconnected.
        assertEquals("10@" + node.nodeId, node.row(id));
        requestor.activate();
        assertEquals("20@" + node.nodeId, node.row(id));

        requestor.browserIdle();
        assertEquals("5@" + node.nodeId, node.row(id));
        assertTrue(requestor.isBrowserDisconnected());
        // Idle again: the session is no longer tracked, so nothing changes.
        requestor.browserIdle();
        assertEquals("5@" + node.nodeId, node.row(id));

        // Reconnecting through the life-cycle manager returns the row to 20 and clears the
        // disconnected flag; the null last argument is passed as is.
        node.presence.getPresenceLifeCycleEventManager().updateTrackerOrReconnectSession(id, "Dora", null);
        assertEquals("20@" + node.nodeId, node.row(id));
        assertFalse(requestor.isBrowserDisconnected());

        requestor.destroy();
        // Destroy deletes the row, and the operator, with no session left, then reads as OFFLINE.
        assertNull(node.row(id));
        assertEquals(PresenceRecord.State.OFFLINE, node.presence.getPresenceRecord("dora", "Standard").getState());
    }
}
