package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

/**
 * The usable space a node found, or why it found none ("Success" when it did).
 */
public class NodeUsableSpaceResponse extends FTSRemoteResponse
{
    private static final long serialVersionUID = 1L;

    private final Long freeSpace;
    private final String errorMessage;

    public NodeUsableSpaceResponse(Long freeSpace, String errorMessage)
    {
        this.freeSpace = freeSpace;
        this.errorMessage = errorMessage;
    }

    public Long getFreeSpace()
    {
        return freeSpace;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
