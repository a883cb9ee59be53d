/*
 * Checks that presence rows are deleted when their owner goes away. When a second cluster member
 * shuts down, the rows tagged with its node id go. When operators are added to the blacklist
 * setting, their existing rows go and their new logins get none. Each test starts a node with a
 * cluster member and closes it afterwards.
 */
package com.lanritec.platform.presence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.cluster.internal.HazelcastClusterProvider;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.presence.listener.PresenceClusterMembershipListener;
import com.lanritec.platform.presence.listener.PresenceEventBusWrapper;
import com.lanritec.stubs.engine.EngineRequestor;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** PRES-3: sessions of a node that left the cluster, and of blacklisted operators, are removed. */
class PresenceNodeCleanupTest {
    private PresenceTestSupport node;

    @BeforeEach
    void setUp() throws Exception {
        // True starts the local cluster member, which the first test needs in order to see another
        // member leave.
        node = new PresenceTestSupport(true);
    }

    @AfterEach
    void tearDown() {
        node.close();
    }

    @Test
    void memberThatLeavesHasItsSessionsDeleted() throws Exception {
        // Registers the presence membership listener on the local member so that a member leaving
        // is reported to presence.
        node.cluster.getMembershipManager().addMembershipListener(new PresenceClusterMembershipListener(new PresenceEventBusWrapper()));
        ClusterConfiguration config = node.cluster.getConfiguration();
        HazelcastClusterProvider second = new HazelcastClusterProvider(new Diagnostic());
        // The second member joins with the local configuration's cluster name, port and static
        // members, under the name second-node, the value later written into the session row.
        second.start(new ClusterConfiguration(config.getClusterName(), config.getPort(), config.getStaticClusterMembers(), "second-node"));

        EngineRequestor here = node.login("Gina");
        EngineRequestor there = node.login("Hank");
        // Hank's session is the second node's.
        try (Connection connection = node.data().connect();
             PreparedStatement statement = connection.prepareStatement("UPDATE pr_data_op_session SET pxnodeid = 'second-node' WHERE pzrequestorid = ?")) {
            // Rewrites the node column directly so this one row looks owned by the second member;
            // only it should go when that member leaves.
            statement.setString(1, there.getId());
            statement.executeUpdate();
        }

        second.shutdown();
        // Polls every 100 ms for at most 600 rounds, about 60 seconds, stopping as soon as the row
        // is gone.
        for (int i = 0; i < 600 && node.row(there.getId()) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(node.row(there.getId()));
        // The local session is untouched and still reads state 20 on the local node.
        assertEquals("20@" + node.nodeId, node.row(here.getId()));
    }

    @Test
    void blacklistedOperatorLosesItsSessions() throws Exception {
        EngineRequestor eve = node.login("Eve");
        EngineRequestor eve2 = node.login("Eve");
        EngineRequestor frank = node.login("Frank");

        // The setting is changed while the sessions exist and lists the ids in mixed case; both
        // sessions of the same operator must go, not just one.
        node.settings.setDynamic("Pega-Engine", "operatorpresence/blacklisted/operators", "frank, EVE");
        assertNull(node.row(eve.getId()));
        assertNull(node.row(eve2.getId()));
        assertNull(node.row(frank.getId()));

        // A blacklisted operator gets no new session; the others still do.
        assertNull(node.row(node.login("Eve").getId()));
        // An operator not on the list still gets a row.
        assertNotNull(node.row(node.login("Ivan").getId()));
    }
}
