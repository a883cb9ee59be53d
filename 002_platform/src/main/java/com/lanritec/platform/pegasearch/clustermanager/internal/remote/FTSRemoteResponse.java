package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

import java.io.Serializable;

/**
 * The answer of a node to a remote search request.
 */
public class FTSRemoteResponse implements Serializable
{
    private static final long serialVersionUID = 1L;
}
