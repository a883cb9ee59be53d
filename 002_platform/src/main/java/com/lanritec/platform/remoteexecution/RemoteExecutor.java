/*
 * Runs a serializable task on cluster members and gives one future per member id. The members are
 * either an explicit set of ids, or those where the predicate applies, with the futures wrapped in
 * a ResponseBucket.
 */
package com.lanritec.platform.remoteexecution;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Runs tasks on the cluster's members, named by their ids.
 */
public interface RemoteExecutor {
    <P extends Serializable, R extends Serializable> Map<UUID, ListenableFuture<R>> execute(Task<P, R> task, Collection<UUID> members);

    <P extends Serializable, R extends Serializable> ResponseBucket<R> execute(Task<P, R> task, ApplicabilityPredicate predicate);

    boolean isInitialized();
}
