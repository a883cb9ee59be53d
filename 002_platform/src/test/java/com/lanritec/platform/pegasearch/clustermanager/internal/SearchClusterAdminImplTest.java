/*
 * Exercises the search cluster admin against a started cluster and service registry. Setup runs
 * once for the class and stores the injector, thread, cluster, registry session and admin in
 * static fields that every test shares; teardown releases them in reverse order. The tests write
 * node records through the nodes DAO and join or leave members on the search server. They then
 * check the admin's node lists and offline test, that the master-eligible count changes only under
 * the lock, and that remote jobs run on this node's member.
 */
package com.lanritec.platform.pegasearch.clustermanager.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.context.PegaNode;
import com.lanritec.pegarules.priv.search.nextgen.FTSClusterRequestFailedException;
import com.lanritec.pegarules.priv.search.nextgen.FTSNode;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.priv.search.nextgen.NodeSettings;
import com.lanritec.pegarules.priv.search.nextgen.NodeState;
import com.lanritec.pegarules.priv.search.nextgen.SystemNode;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.LockManager;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.pegasearch.clustermanager.SearchClusterAdmin;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.dao.FTSNodesDAO;
import com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager;
import com.lanritec.platform.securitycore.internal.SecurityCoreModule;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.session.Session;
import com.lanritec.stubs.engine.JdbcDataProvider;
import com.lanritec.stubs.search.SearchIndexes;
import com.lanritec.stubs.search.SearchServer;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** FTS-8: the search cluster's nodes, their master-eligible count and a job run on a member. */
class SearchClusterAdminImplTest {
    /**
     * These static fields are filled by start and used by all tests, so the tests depend on that
     * single setup.
     */
    private static Injector injector;
    private static PRThread thread;
    private static ClusterProvider cluster;
    private static ServiceRegistry registry;
    private static Session session;
    private static SearchClusterAdmin admin;
    private static String nodeId;

    @BeforeAll
    static void start() throws Exception {
        // Any transaction left open on a thread from an earlier test is rolled back before this
        // class installs its own thread.
        if (ThreadContainer.get() != null) {
            ThreadContainer.get().getDatabase().rollback();
        }
        injector = Guice.createInjector(new SecurityCoreModule(), new PlatformModule());
        thread = injector.getInstance(PRThread.class);
        ThreadContainer.set(thread);
        try (Connection connection = ((JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class)).connect();
             Statement statement = connection.createStatement()) {
            // Clears the node records and the global indexing lock, so the node lists and lock
            // checks begin from an empty state.
            statement.execute("DELETE FROM pr_sys_nodes; DELETE FROM pr_sys_locks WHERE pzlockname = 'GlobalIndexingLock'");
        }
        cluster = injector.getInstance(ClusterProvider.class);
        nodeId = injector.getInstance(PegaNode.class).getNodeUniqueID();
        // the member is named by its node id, which the search's remote jobs look members up by
        ClusterConfiguration config = injector.getInstance(ClusterConfiguration.class);
        cluster.start(new ClusterConfiguration(config.getClusterName(), config.getPort(), config.getStaticClusterMembers(), nodeId));
        registry = injector.getInstance(ServiceRegistry.class);
        // The registration carries this node's id and always reports the state "running".
        session = registry.register(ServiceDefinition.builder("pega").address("127.0.0.1").nodeId(nodeId).state(() -> "running").build());
        admin = injector.getInstance(SearchClusterAdmin.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // Unregistering comes before the registry and cluster are shut down, the reverse of the
        // order start used.
        registry.unregister(session);
        registry.shutdown();
        cluster.shutdown();
    }

    /**
     * The ids keep the iteration order, so list assertions also check the order the admin returns.
     */
    private static List<String> ids(Iterable<FTSNode> aNodes) {
        List<String> ids = new ArrayList<>();
        aNodes.forEach(node -> ids.add(node.getId()));
        return ids;
    }

    @Test
    void nodeListsAndOfflineNodes() {
        // NODE-A gets an index directory, a host address and ACTIVE state; NODE-B gets none of
        // these.
        FTSNodesDAO.get().updateIndexerDetails(new SystemNode("NODE-A", "/tmp/a", "127.0.0.1:9300", NodeState.ACTIVE, null), thread);
        FTSNodesDAO.get().updateIndexerDetails(new SystemNode("NODE-B", null, null, null, null), thread);
        assertEquals(List.of("NODE-A", "NODE-B"), ids(admin.getNodes()));
        // Only NODE-A counts as an index node; NODE-B, with no index directory, address or state,
        // is left out.
        assertEquals(List.of("NODE-A"), ids(admin.getIndexNodes()));

        SearchServer.get().join("NODE-A", "/tmp/a");
        try {
            // Listed in the search cluster and in state "running", so not offline.
            assertFalse(admin.isNodeOffline(new SystemNode("NODE-A", "/tmp/a", null, NodeState.ACTIVE, "running")));
            // a node the search cluster does not list is offline, as is a stopped one
            assertTrue(admin.isNodeOffline(new SystemNode("NODE-C", "/tmp/c", null, NodeState.ACTIVE, "running")));
            assertTrue(admin.isNodeOffline(new SystemNode("NODE-A", "/tmp/a", null, NodeState.ACTIVE, "stopped")));
            // a node id in lower case is listed as given (and leaves in any case)
            SearchServer.get().join("node-d", "/tmp/d");
            assertFalse(admin.isNodeOffline(new SystemNode("node-d", "/tmp/d", null, NodeState.ACTIVE, "running")));
        } finally {
            // Leaving runs in finally, so a failed assertion does not leave members in the search
            // cluster for later tests.
            SearchServer.get().leave("NODE-A");
            SearchServer.get().leave("NODE-D");
        }
        // with no node in the search cluster it is not ready, and no node counts as offline
        assertFalse(admin.isNodeOffline(new SystemNode("NODE-C", "/tmp/c", null, NodeState.ACTIVE, "running")));
    }

    /** FTS-2: with search up, this node's disk space is checked against the indexes' size before it restarts as an index host. */
    @Test
    void indexHostAddedWhileSearchIsUp() throws Exception {
        PegaSearchManager search = injector.getInstance(PegaSearchManager.class);
        // Records this node with no index directory yet and in state "running".
        FTSNodesDAO.get().updateIndexerDetails(new SystemNode(nodeId, null, null, null, "running"), thread);
        // Creates the work index so there is an index size to compare the disk space against.
        SearchIndexes.get().create("work");
        // Another member joining means search is up when this node is configured.
        SearchServer.get().join("NODE-E", "/tmp/e");
        try {
            // Configures this node as a data node whose index directory is the system temp
            // directory.
            search.configureNode(nodeId, new NodeSettings.Builder().data(true).indexDirectory(System.getProperty("java.io.tmpdir")).build());
            assertTrue(SearchServer.get().getNodeIds().contains(nodeId));
        } finally {
            search.shutdownFTS();
            SearchServer.get().leave("NODE-E");
            try (Connection connection = ((JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class)).connect();
                 Statement statement = connection.createStatement()) {
                // Deletes the node records this test wrote, so the exact node lists asserted in
                // nodeListsAndOfflineNodes are not disturbed.
                statement.execute("DELETE FROM pr_sys_nodes");
            }
        }
    }

    @Test
    void masterEligibleCountIsUpdatedUnderTheLock() throws Exception {
        SystemSettings settings = injector.getInstance(SystemSettings.class);
        // The count is read first because the assertions that follow are relative to it. With a
        // start of N it becomes N+1 after the first increment, stays N+1 through the refused
        // minimum and the held lock, then returns to N after the decrement.
        int before = SearchServer.get().getMasterEligibleNodes();
        admin.updateCountOfMasterEligibleNodes(1, thread);
        assertEquals(before, SearchServer.get().getMasterEligibleNodes(), "auto-assignment is off");

        // Auto-assignment is turned on and the minimum is set to 1, so the next increment is
        // applied.
        injector.getInstance(FTSSettings.class).setAutoAssignMinimumMasterNodes(true);
        settings.setDynamic("Pega-SearchEngine", FTSSettings.DYNAMIC_SETTING_MINIMUM_MASTER_NODES, "1");
        admin.updateCountOfMasterEligibleNodes(1, thread);
        assertEquals(before + 1, SearchServer.get().getMasterEligibleNodes());
        assertEquals(1, SearchServer.get().getMinimumMasterNodes());

        // a minimum above the count is refused by the search cluster and changes nothing
        settings.setDynamic("Pega-SearchEngine", FTSSettings.DYNAMIC_SETTING_MINIMUM_MASTER_NODES, "50");
        admin.updateCountOfMasterEligibleNodes(1, thread);
        assertEquals(before + 1, SearchServer.get().getMasterEligibleNodes());

        // while another node holds the lock, nothing changes
        settings.setDynamic("Pega-SearchEngine", FTSSettings.DYNAMIC_SETTING_MINIMUM_MASTER_NODES, "1");
        // A second injector gives a separate thread and lock manager, which holds the lock the way
        // another node would.
        LockManager other = Guice.createInjector(new PlatformModule()).getInstance(PRThread.class).getDatabase().getLockManager();
        // A return of 1 means the other lock manager now holds the lock.
        assertEquals(1, other.acquireLock("GlobalIndexingLock", false, new HashStringMap()));
        try {
            admin.updateCountOfMasterEligibleNodes(1, thread);
            assertEquals(before + 1, SearchServer.get().getMasterEligibleNodes());
        } finally {
            // Released in finally so the final decrement can take the lock.
            other.unlock("GlobalIndexingLock", false);
        }
        settings.setDynamic("Pega-SearchEngine", FTSSettings.DYNAMIC_SETTING_MINIMUM_MASTER_NODES, "0");
        // A minimum of 0 and a change of -1 undo the earlier increment.
        admin.updateCountOfMasterEligibleNodes(-1, thread);
        assertEquals(before, SearchServer.get().getMasterEligibleNodes());
    }

    @Test
    void remoteJobRunsOnTheMember() {
        // The temp directory exists on this node's member, so the job returns a positive free
        // space.
        assertTrue(admin.getUsableSpace(nodeId, System.getProperty("java.io.tmpdir")) > 0);
        assertThrows(FTSClusterRequestFailedException.class, () -> admin.getUsableSpace(nodeId, "/no/such/directory"));
        // Both a missing directory and an unknown member make the request fail with the cluster
        // exception.
        assertThrows(FTSClusterRequestFailedException.class, () -> admin.getUsableSpace("NO-SUCH-NODE", "/tmp"));
        // The cancel request is only expected to complete without throwing.
        admin.remoteReIndexingCancelRequest(nodeId, "Work-", IndexType.WORK, false);
    }
}
