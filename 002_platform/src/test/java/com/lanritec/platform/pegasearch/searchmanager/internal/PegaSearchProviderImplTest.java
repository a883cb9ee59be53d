/*
 * Drives one test node's search manager through its life cycle and its index-host administration.
 * Results are checked against the stub search server, the stub index store, the stored system-node
 * records and the node status object. Each test gets a fresh node and manager from setUp, and
 * tearDown shuts the search service down after every test. A test may therefore leave the service
 * running or stopped. The helpers read the current node id from the node page, test cluster
 * membership by that id, and look up one stored node record.
 */
package com.lanritec.platform.pegasearch.searchmanager.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanritec.pegarules.priv.search.nextgen.FTSException;
import com.lanritec.pegarules.priv.search.nextgen.FTSNode;
import com.lanritec.pegarules.priv.search.nextgen.IndexDetails;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.priv.search.nextgen.NodeSettings;
import com.lanritec.pegarules.priv.search.nextgen.NodeState;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.platform.pegasearch.SearchTestNode;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;
import com.lanritec.platform.pegasearch.internal.dao.FTSNodesDAO;
import com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.stubs.search.SearchIndexes;
import com.lanritec.stubs.search.SearchServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** FTS-1 (the search node's life cycle) and FTS-2 (index host admin), through the node's PegaSearchManager. */
class PegaSearchProviderImplTest {
    /**
     * The test node; its injector supplies every service checked here, and its thread supplies the
     * pages used in the tests.
     */
    private SearchTestNode node;
    private PegaSearchManager search;

    @BeforeEach
    void setUp() throws Exception {
        node = new SearchTestNode();
        // Resolved through the node's injector, the same one the tests later ask for
        // SearchNodeStatus, PegaIndexManager and IndexAdmin.
        search = node.injector.getInstance(PegaSearchManager.class);
    }

    @AfterEach
    void tearDown() {
        // Runs after every test, including ones that already shut the service down or never got it
        // initialized, so a throw here on a stopped service would fail the test.
        search.shutdownFTS();
    }

    private String nodeId() {
        // Read again on each call rather than kept, so it reflects the node page as it is when
        // asked.
        return node.thread.getNodePage().getString("pxSystemNodeID");
    }

    private boolean inSearchCluster() {
        // A node counts as in the search cluster exactly while the stub server lists its id.
        return SearchServer.get().getNodeIds().contains(nodeId());
    }

    @Test
    void initializeCreatesTheIndicesAndShutdownStopsTheIndexers() {
        search.initializeFTS();
        // Each index name doubles as the assertion message, so a failure names the missing index.
        for (String index : new String[] {"rule", "data", "work"}) {
            assertTrue(SearchIndexes.get().exists(index), index);
        }
        assertEquals(NodeState.ACTIVE, node.currentNode().getIndexerState());
        assertTrue(inSearchCluster());
        assertTrue(node.injector.getInstance(SearchNodeStatus.class).isFTSNodeInitializedImmediate());

        // Shutdown is checked against the same three signals that initialization set: indexer
        // state, cluster membership and the initialized flag.
        search.shutdownFTS();
        assertEquals(NodeState.STOPPED, node.currentNode().getIndexerState());
        assertFalse(inSearchCluster());
        assertFalse(node.injector.getInstance(SearchNodeStatus.class).isFTSNodeInitializedImmediate());
        // a stopped indexer refuses updates
        assertThrows(FTSException.class, () -> node.injector.getInstance(PegaIndexManager.class).getIndexer()
                .updateIndex(new IndexDetails(IndexType.WORK, "work"), node.thread.createPage("Work-H18-A", ""), false));
    }

    @Test
    void aCurrentNodeMissingFromTheSystemNodesFails() {
        // Points the process page at a node id with no system-node record, and the failure message
        // must carry that id.
        node.thread.getPage("pxProcess").putString("pxSystemNodeID", "H18-NOWHERE");
        PRRuntimeException failure = assertThrows(PRRuntimeException.class, () -> search.initializeFTS());
        assertTrue(failure.getMessage().contains("H18-NOWHERE"), failure.getMessage());
    }

    @Test
    void reinitializeWithNewNodeSettingsRestartsTheNode() {
        search.initializeFTS();
        search.shutdownFTS();
        assertFalse(inSearchCluster());
        // Restarting after a shutdown with a data-node setting that reuses the stub index
        // directory must bring back membership, the ACTIVE indexer and the initialized flag.
        search.reinitializeFTS(new NodeSettings.Builder().data(true).indexDirectory(SearchIndexes.get().getDirectory().toString()).build());
        assertTrue(inSearchCluster());
        assertEquals(NodeState.ACTIVE, node.currentNode().getIndexerState());
        assertTrue(node.injector.getInstance(SearchNodeStatus.class).isFTSNodeInitializedImmediate());
    }

    @Test
    void configureRemoveAndReplicasOfIndexHostNodes() {
        search.initializeFTS();
        // this node: configuring it re-initializes it
        search.shutdownFTS();
        // The service was shut down just before, so the membership and ACTIVE checks that follow
        // can only pass if configureNode started it again.
        search.configureNode(nodeId(), new NodeSettings.Builder().data(true).build());
        assertTrue(inSearchCluster());
        assertEquals(NodeState.ACTIVE, node.currentNode().getIndexerState());

        // an offline index host node: configuring it as a plain node clears its index directory
        node.save("System-Nodes", "pyNodeId", "H18-OFF1", "pyIndexDirectory", "/tmp/h18-off1", "pyRunState", "stopped");
        // The saved record has an index directory and a stopped run state; after configuring it
        // with data false, the record read back through find must have no directory.
        search.configureNode("H18-OFF1", new NodeSettings.Builder().data(false).build());
        assertNull(find("H18-OFF1").getIndexDirectory());
        // ... and removing it does the same
        node.save("System-Nodes", "pyNodeId", "H18-OFF2", "pyIndexDirectory", "/tmp/h18-off2", "pyRunState", "stopped");
        search.removeIndexNode("H18-OFF2");
        assertNull(find("H18-OFF2").getIndexDirectory());

        // three index host nodes: each index gets min(2, 3 - 1) replicas
        for (String id : new String[] {"H18-UP1", "H18-UP2", "H18-UP3"}) {
            node.save("System-Nodes", "pyNodeId", id, "pyIndexDirectory", "/tmp/" + id, "pyRunState", "running");
        }
        search.updateNumOfReplicas(node.thread);
        // min(2, n - 1) is 2 for any n of at least 3, so the expected 2 holds as long as the three
        // saved hosts are counted, and it also equals the cap.
        assertEquals(2, node.injector.getInstance(IndexAdmin.class).getReplicaCount("work"));

        // a node id that does not exist is refused
        assertThrows(IllegalArgumentException.class, () -> search.configureNode("H18-NOWHERE", new NodeSettings.Builder().data(true).build()));
        assertThrows(IllegalArgumentException.class, () -> search.removeIndexNode("H18-NOWHERE"));
    }

    private FTSNode find(String aNodeId) {
        // Reads every stored system node through the DAO and keeps the one with the given id;
        // orElseThrow makes a missing record fail with NoSuchElementException rather than return
        // null.
        return FTSNodesDAO.get().getNodes(node.thread).stream().filter(n -> n.getSysNodeID().equals(aNodeId)).findFirst().orElseThrow();
    }
}
