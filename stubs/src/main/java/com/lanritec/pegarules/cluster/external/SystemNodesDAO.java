// Stand-in for the engine's records of the system's nodes: one instance of System-Nodes per node
// (keyed by its node id, in the table pr_sys_nodes) with its index directory, indexer address and
// state, index build status and time, and run state. Each update is committed at once.
package com.lanritec.pegarules.cluster.external;

import com.lanritec.pegarules.priv.context.PegaNode;
import com.lanritec.pegarules.priv.search.nextgen.FTSNode;
import com.lanritec.pegarules.priv.search.nextgen.NodeState;
import com.lanritec.pegarules.priv.search.nextgen.SystemNode;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRNode;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.stubs.engine.EngineDatabase;

import java.io.File;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

public final class SystemNodesDAO {
    public static final String NODE_CLASS = "System-Nodes";

    private static final SystemNodesDAO INSTANCE = new SystemNodesDAO();

    private SystemNodesDAO() {
    }

    public static SystemNodesDAO get() {
        return INSTANCE;
    }

    private static String currentNodeId(IPRThread aThread) {
        return aThread.getRequestor().getNode().getNodeUniqueID();
    }

    private static ClipboardPage open(String aNodeId, IPRThread aThread) {
        try {
            return aThread.getDatabase().open(NODE_CLASS + " " + aNodeId, false);
        } catch (DatabaseException e) {
            throw new PRRuntimeException(e);
        }
    }

    /** Changes the node's record (made when missing) and commits it. */
    private static boolean update(String aNodeId, IPRThread aThread, Consumer<ClipboardPage> aChange) {
        ClipboardPage record = open(aNodeId, aThread);
        if (record == null) {
            record = aThread.createPage(NODE_CLASS, "");
            record.putString("pyNodeId", aNodeId);
        }
        aChange.accept(record);
        if (aNodeId.equals(currentNodeId(aThread))) {
            PRNode node = aThread.getRequestor().getNode();
            if (node instanceof PegaNode) {
                record.putString("pyRunState", ((PegaNode) node).getRunState().toString());
            }
        }
        aThread.getDatabase().save(record, false, true);
        aThread.getDatabase().commit();
        return true;
    }

    public boolean updateLastIndexBuiltDateTime(IPRThread aThread) {
        return update(currentNodeId(aThread), aThread, record -> record.putString("pyLastIndexBuilt", Instant.now().toString()));
    }

    public boolean setIndexBuildStatus(boolean aStatus, IPRThread aThread) {
        return update(currentNodeId(aThread), aThread, record -> record.putString("pyIndexBuildStatus", String.valueOf(aStatus)));
    }

    public boolean updateIndexDirectory(String aIndexDirectory, IPRThread aThread) {
        return update(currentNodeId(aThread), aThread, record -> record.putString("pyIndexDirectory", aIndexDirectory));
    }

    public boolean updateIndexerAddress(String aIndexerAddress, IPRThread aThread) {
        return update(currentNodeId(aThread), aThread, record -> record.putString("pyIndexerAddress", aIndexerAddress));
    }

    public boolean updateIndexerState(NodeState aIndexerState, IPRThread aThread) {
        return update(currentNodeId(aThread), aThread, record -> record.putString("pyIndexerState", aIndexerState == null ? null : aIndexerState.name()));
    }

    /** Writes the node's directory, address and state to its record. */
    public void updateIndexerDetails(SystemNode aNode, IPRThread aThread) {
        update(aNode.getId(), aThread, record -> {
            record.putString("pyIndexDirectory", aNode.getIndexDirectory());
            record.putString("pyIndexerAddress", aNode.getIndexerAddress());
            record.putString("pyIndexerState", aNode.getIndexerState() == null ? null : aNode.getIndexerState().name());
        });
    }

    /** Clears the index directory recorded for the node when that directory no longer exists. */
    public void updateIndexDirectoryIfExists(String aNodeId, IPRThread aThread) {
        ClipboardPage record = open(aNodeId, aThread);
        String directory = record == null ? null : record.getString("pyIndexDirectory");
        if (directory != null && !directory.isBlank() && !new File(directory).isDirectory()) {
            update(aNodeId, aThread, page -> page.putString("pyIndexDirectory", null));
        }
    }

    /** Every recorded node, in the order of their ids. */
    public Set<FTSNode> getNodes(IPRThread aThread) {
        Set<FTSNode> nodes = new LinkedHashSet<>();
        for (ClipboardPage record : ((EngineDatabase) aThread.getDatabase()).list(NODE_CLASS)) {
            String state = record.getString("pyIndexerState");
            nodes.add(new SystemNode(record.getString("pyNodeId"), blankToNull(record.getString("pyIndexDirectory")),
                    blankToNull(record.getString("pyIndexerAddress")),
                    state == null || state.isBlank() ? null : NodeState.valueOf(state), blankToNull(record.getString("pyRunState"))));
        }
        return nodes;
    }

    /** The nodes that hold indexes (have an index directory). */
    public Set<FTSNode> getIndexNodes(IPRThread aThread) {
        Set<FTSNode> nodes = new LinkedHashSet<>();
        for (FTSNode node : getNodes(aThread)) {
            if (node.isIndexNode()) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /** The index nodes whose indexer is active. */
    public Set<FTSNode> getActiveIndexNodes(IPRThread aThread) {
        Set<FTSNode> nodes = new LinkedHashSet<>();
        for (FTSNode node : getIndexNodes(aThread)) {
            if (node.getIndexerState() == NodeState.ACTIVE) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    private static String blankToNull(String aValue) {
        return aValue == null || aValue.isBlank() ? null : aValue;
    }
}
