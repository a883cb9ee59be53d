/*
 * Declares how tasks are sent to cluster members. The three map-returning overloads choose members
 * by collection, by predicate, or by both, and give one future per chosen member. The fourth
 * leaves applicability to each member and gathers the answers in a ResponseBucket.
 */
package com.lanritec.platform.cluster;

import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.platform.remoteexecution.ApplicabilityPredicate;
import com.lanritec.platform.remoteexecution.ResponseBucket;
import com.lanritec.platform.remoteexecution.Task;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * Runs tasks on members of the cluster.
 */
public interface ClusterRemoteExecutor {
    <P extends Serializable, R extends Serializable> Map<ClusterMember, ListenableFuture<R>> execute(Task<P, R> task, Collection<ClusterMember> nodes);

    <P extends Serializable, R extends Serializable> Map<ClusterMember, ListenableFuture<R>> execute(Task<P, R> task, ClusterMember.Predicate predicate);

    <P extends Serializable, R extends Serializable> Map<ClusterMember, ListenableFuture<R>> execute(Task<P, R> task, Collection<ClusterMember> allMembers, ClusterMember.Predicate predicate);

    <P extends Serializable, R extends Serializable> ResponseBucket<R> execute(Task<P, R> task, ApplicabilityPredicate predicate);

    /**
     * Reports whether the executor is ready for execute calls.
     */
    boolean isInitialized();
}
