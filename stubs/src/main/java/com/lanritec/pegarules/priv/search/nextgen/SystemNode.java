// Stand-in for the engine's record of a node of the system (a row of the system nodes table).
package com.lanritec.pegarules.priv.search.nextgen;

public class SystemNode implements FTSNode {
    private final String id;
    private String indexDirectory;
    private String indexerAddress;
    private NodeState indexerState;
    private String runState;

    public SystemNode(String aId, String aIndexDirectory, String aIndexerAddress, NodeState aIndexerState, String aRunState) {
        id = aId;
        indexDirectory = aIndexDirectory;
        indexerAddress = aIndexerAddress;
        indexerState = aIndexerState;
        runState = aRunState;
    }

    public SystemNode(String aId, String aIndexDirectory, String aIndexerAddress, String aRunState) {
        this(aId, aIndexDirectory, aIndexerAddress, null, aRunState);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getSysNodeID() {
        return id;
    }

    @Override
    public boolean isIndexNode() {
        return indexDirectory != null && !indexDirectory.isBlank();
    }

    @Override
    public String getIndexDirectory() {
        return indexDirectory;
    }

    @Override
    public void setIndexDirectory(String aIndexDirectory) {
        indexDirectory = aIndexDirectory;
    }

    public String getIndexerAddress() {
        return indexerAddress;
    }

    public void setIndexerAddress(String aIndexerAddress) {
        indexerAddress = aIndexerAddress;
    }

    @Override
    public NodeState getIndexerState() {
        return indexerState;
    }

    public void setIndexerState(NodeState aIndexerState) {
        indexerState = aIndexerState;
    }

    @Override
    public String getRunState() {
        return runState;
    }

    @Override
    public String toString() {
        return "SystemNode[" + id + ", " + indexDirectory + ", " + indexerState + "]";
    }
}
