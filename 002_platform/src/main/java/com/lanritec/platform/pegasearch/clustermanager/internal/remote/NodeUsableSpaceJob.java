package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

import com.lanritec.pegarules.pub.session.Job;

import java.io.File;

/**
 * Runs on the asked node: the usable space of the directory at the path.
 */
public class NodeUsableSpaceJob implements Job<NodeUsableSpaceRequest, NodeUsableSpaceResponse>
{
    @Override
    public NodeUsableSpaceResponse run(NodeUsableSpaceRequest request)
    {
        File path = new File(request.getFilePath());
        if (!path.exists())
        {
            return new NodeUsableSpaceResponse(0L, "Path " + request.getFilePath() + " does not exist on node " + request.getNodeId());
        }
        return new NodeUsableSpaceResponse(path.getUsableSpace(), "Success");
    }
}
