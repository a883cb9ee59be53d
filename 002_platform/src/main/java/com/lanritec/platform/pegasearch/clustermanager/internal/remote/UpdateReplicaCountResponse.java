package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

/**
 * Whether the node updated the replica count ("Success"), else why not.
 */
public class UpdateReplicaCountResponse extends FTSRemoteResponse
{
    private static final long serialVersionUID = 1L;

    private final String message;

    public UpdateReplicaCountResponse(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
