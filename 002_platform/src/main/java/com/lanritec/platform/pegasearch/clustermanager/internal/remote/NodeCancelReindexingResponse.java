package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

/**
 * Whether the node took the cancel ("Success"), else why not.
 */
public class NodeCancelReindexingResponse extends FTSRemoteResponse
{
    private static final long serialVersionUID = 1L;

    private final String errorMessage;

    public NodeCancelReindexingResponse(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
