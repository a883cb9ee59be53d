/*
 * Adds one call to the public cluster administration: it asks a remote node to recompute its index
 * replica count and returns an UpdateReplicaCountResponse.
 */
package com.lanritec.platform.pegasearch.clustermanager.internal;

import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.platform.pegasearch.clustermanager.SearchClusterAdmin;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.UpdateReplicaCountResponse;

/**
 * The search cluster administration inside the search subsystem.
 */
public interface SearchClusterAdminInternal extends SearchClusterAdmin
{
    UpdateReplicaCountResponse updateReplicaCountOnRemoteNode(PRThread thread);
}
