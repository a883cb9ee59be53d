package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

import java.io.Serializable;

/**
 * A request that one node sends to another node of the search cluster.
 */
public class FTSRemoteRequest implements Serializable
{
    private static final long serialVersionUID = 1L;
}
