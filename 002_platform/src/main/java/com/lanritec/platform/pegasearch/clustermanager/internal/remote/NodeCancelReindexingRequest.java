/*
 * Immutable, serializable request that names the target node, the index and whether sync entries
 * are meant.
 */
package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

import com.lanritec.pegarules.priv.search.nextgen.IndexType;

/**
 * Asks a node to cancel the re-index (or sync) of an index it runs.
 */
public class NodeCancelReindexingRequest extends FTSRemoteRequest
{
    private static final long serialVersionUID = 1L;

    private final String nodeId;
    /**
     * Read by the cancel job only when the index type is CUSTOM.
     */
    private final String baseClassName;
    private final IndexType indexType;
    private final boolean sync;

    public NodeCancelReindexingRequest(String nodeId, String baseClassName, IndexType indexType, boolean sync)
    {
        this.nodeId = nodeId;
        this.baseClassName = baseClassName;
        this.indexType = indexType;
        this.sync = sync;
    }

    /**
     * Carried with the request, but the cancel job shown reads only the index type, the base class
     * name and the sync flag.
     */
    public String getNodeId()
    {
        return nodeId;
    }

    public String getBaseClassName()
    {
        return baseClassName;
    }

    public IndexType getIndexType()
    {
        return indexType;
    }

    public boolean isSync()
    {
        return sync;
    }
}
