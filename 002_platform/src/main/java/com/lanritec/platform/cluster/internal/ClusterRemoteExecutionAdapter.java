/*
 * Adapts a UUID-keyed remote executor so that callers can work with cluster members instead. The
 * member-collection overload turns the members into a set of UUIDs, runs the task through the
 * remote executor, and maps the returned futures back to each member by UUID. The predicate
 * overloads first filter members (by default, every member the cluster manager reports) and then
 * hand off to the collection overload. The ApplicabilityPredicate overload and isInitialized pass
 * straight through to the remote executor.
 */
package com.lanritec.platform.cluster.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.cluster.management.ClusterManager;
import com.lanritec.platform.remoteexecution.ApplicabilityPredicate;
import com.lanritec.platform.remoteexecution.RemoteExecutor;
import com.lanritec.platform.remoteexecution.ResponseBucket;
import com.lanritec.platform.remoteexecution.Task;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class ClusterRemoteExecutionAdapter implements ClusterRemoteExecutor {


    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(ClusterRemoteExecutor.class);

    private final RemoteExecutor remoteExecutor;
    private final ClusterManager clusterManager;

    @Inject
    public ClusterRemoteExecutionAdapter(RemoteExecutor remoteExecutor, ClusterManager clusterManager) {

        this.remoteExecutor = remoteExecutor;
        this.clusterManager = clusterManager;
    }

    @Override
    public <P extends Serializable, R extends Serializable> Map<ClusterMember, ListenableFuture<R>> execute(Task<P, R> task, Collection<ClusterMember> nodes) {
        // The executor's results are keyed by UUID, so they are matched back to the members passed
        // in, and a member whose UUID has no future is left out of the result.
        return getMapOfClusterMembersFutures(remoteExecutor.execute(task, getUUIDs(nodes)), nodes);
    }

    @Override
    public <P extends Serializable, R extends Serializable> Map<ClusterMember, ListenableFuture<R>> execute(Task<P, R> task, ClusterMember.Predicate predicate) {
        // With no explicit member list, the predicate is tested against all members the cluster
        // manager currently knows.
        Collection<ClusterMember> allMembers= clusterManager.getClusterMembers();
        return execute(task, allMembers, predicate);


    }

    @Override
    public <P extends Serializable, R extends Serializable> Map<ClusterMember, ListenableFuture<R>> execute(Task<P, R> task, Collection<ClusterMember> allMembers, ClusterMember.Predicate predicate) {
        // Collecting into a set drops any member listed more than once before the UUIDs are built.
        Collection<ClusterMember> membersPassingPredicateTest = allMembers.stream().filter(predicate::test)
                .collect(Collectors.toSet());

        // When nothing matches, the executor is never called, and the caller gets an empty
        // immutable map rather than an exception.
        if(membersPassingPredicateTest.isEmpty()) {
            oLog.error("Skip task %s execution. None of members %s match filtering criteria %s.", new Object[]{task, allMembers,
                    predicate});
            return ImmutableMap.of();
        }

        oLog.debug("Execute task %s on %s.", new Object[]{task, membersPassingPredicateTest});
        return execute(task, membersPassingPredicateTest);
    }

    @Override
    public <P extends Serializable, R extends Serializable> ResponseBucket<R> execute(Task<P, R> task, ApplicabilityPredicate predicate) {
        return remoteExecutor.execute(task, predicate);
    }

    @Override
    public boolean isInitialized() {
        return remoteExecutor.isInitialized();
    }

    /**
     * The result can hold fewer entries than nodes: for example, with members A and B but only A's
     * UUID in results, B is logged and skipped, and the map is {A}.
     */
    protected static <R extends Serializable> Map<ClusterMember, ListenableFuture<R>> getMapOfClusterMembersFutures(Map<UUID, ListenableFuture<R>> results, Collection<ClusterMember> nodes) {
        Preconditions.checkNotNull(nodes);
        Preconditions.checkNotNull(results);

        Map<ClusterMember, ListenableFuture<R>> returnMap = new HashMap<>();

        for (ClusterMember member : nodes) {
            ListenableFuture<R> result = results.get(member.getUUID());

            if (null == result) {
                oLog.error("Missing future for %s", new Object[]{member});
                continue;
            }

            // putIfAbsent keeps the first entry if the same member appears twice, and the value is
            // the same future that was null-checked above.
            returnMap.putIfAbsent(member, results.get(member.getUUID()));
        }

        return returnMap;
    }

    /**
     * Members sharing a UUID collapse to one entry here, so the task runs once for them, and each
     * such member later maps to that one future.
     */
    protected static Collection<UUID> getUUIDs(Collection<ClusterMember> nodes) {
        Preconditions.checkNotNull(nodes);
        return nodes.stream()
                    .map(ClusterMember::getUUID)
                    .collect(Collectors.toSet());
    }

}
