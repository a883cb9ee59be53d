package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

/**
 * Asks a node for the usable space at a path of its file system.
 */
public class NodeUsableSpaceRequest extends FTSRemoteRequest
{
    private static final long serialVersionUID = 1L;

    private final String nodeId;
    private final String filePath;

    public NodeUsableSpaceRequest(String nodeId, String filePath)
    {
        this.nodeId = nodeId;
        this.filePath = filePath;
    }

    public String getNodeId()
    {
        return nodeId;
    }

    public String getFilePath()
    {
        return filePath;
    }
}
