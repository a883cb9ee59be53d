/*
 * Runs tasks on members through one named Hazelcast executor service. The UUID path first matches
 * the requested UUIDs against live members and submits only to those. The predicate path submits
 * to every member and lets each one decide. Both turn Hazelcast's per-member futures into Guava
 * SettableFutures keyed by UUID, which are completed from andThen callbacks.
 */
package com.lanritec.platform.cluster.internal;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hazelcast.core.ExecutionCallback;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ICompletableFuture;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.Member;
import com.lanritec.platform.cluster.internal.util.ClusterLifecycleState;
import com.lanritec.platform.remoteexecution.ApplicabilityPredicate;
import com.lanritec.platform.remoteexecution.RemoteExecutor;
import com.lanritec.platform.remoteexecution.ResponseBucket;
import com.lanritec.platform.remoteexecution.Task;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Runs tasks on members through the Hazelcast executor service. Members that are not in the cluster
 * get no future.
 */
public class HazelcastRemoteExecutor implements RemoteExecutor {
    /**
     * Every node looks up the same executor service by this name.
     */
    private static final String EXECUTOR_NAME = "RemoteExecution";

    private final ClusterProvider provider;

    @Inject
    public HazelcastRemoteExecutor(ClusterProvider aProvider) {
        provider = aProvider;
    }

    @Override
    public <P extends Serializable, R extends Serializable> Map<UUID, ListenableFuture<R>> execute(Task<P, R> task, Collection<UUID> members) {
        // getClusterObject is generic, so the type is inferred here as HazelcastInstance.
        HazelcastInstance hazelcast = provider.getClusterObject();
        // Hazelcast members carry string UUIDs, so the requested ids are converted for matching;
        // duplicate ids collapse in the set.
        Collection<String> wanted = members.stream().map(UUID::toString).collect(Collectors.toSet());
        // Requested UUIDs with no live member are dropped: asking for three where one has left
        // yields a map of two.
        Collection<Member> targets = hazelcast.getCluster().getMembers().stream().filter(m -> wanted.contains(m.getUuid()))
                .collect(Collectors.toList());
        // With no live targets nothing is submitted and an empty map is returned.
        if (targets.isEmpty()) {
            return new HashMap<>();
        }
        // A null predicate makes the task run unconditionally on each target.
        return toListenable(executor(hazelcast).submitToMembers(new TaskCall<>(task, null), targets));
    }

    @Override
    public <P extends Serializable, R extends Serializable> ResponseBucket<R> execute(Task<P, R> task, ApplicabilityPredicate predicate) {
        HazelcastInstance hazelcast = provider.getClusterObject();
        // Every member receives the call, and a member where the predicate does not apply answers
        // null.
        return new ResponseBucket<>(toListenable(executor(hazelcast).submitToAllMembers(new TaskCall<>(task, predicate))));
    }

    @Override
    public boolean isInitialized() {
        // Ready only in the STARTED state; any other state reports false.
        return provider.getClusterLifecycle().getState() == ClusterLifecycleState.STARTED;
    }

    private static IExecutorService executor(HazelcastInstance aHazelcast) {
        return aHazelcast.getExecutorService(EXECUTOR_NAME);
    }

    private static <R> Map<UUID, ListenableFuture<R>> toListenable(Map<Member, Future<R>> aFutures) {
        Map<UUID, ListenableFuture<R>> result = new HashMap<>();
        aFutures.forEach((member, future) -> {
            // The settable future is handed out at once and completed later by the Hazelcast
            // callback, either with the response or with the failure.
            SettableFuture<R> settable = SettableFuture.create();
            ((ICompletableFuture<R>) future).andThen(new ExecutionCallback<R>() {
                @Override
                public void onResponse(R aResponse) {
                    settable.set(aResponse);
                }

                @Override
                public void onFailure(Throwable aCause) {
                    settable.setException(aCause);
                }
            });
            // The key is parsed back from the member's string UUID.
            result.put(UUID.fromString(member.getUuid()), settable);
        });
        return result;
    }

    /** The task as Hazelcast runs it on a member: when a predicate is given, only where it applies (else null). */
    private static final class TaskCall<R extends Serializable> implements Callable<R>, Serializable {
        /**
         * Both fields are serialized along with the call when it is shipped to a member.
         */
        private final Task<?, R> task;
        private final ApplicabilityPredicate predicate;

        TaskCall(Task<?, R> aTask, ApplicabilityPredicate aPredicate) {
            task = aTask;
            predicate = aPredicate;
        }

        @Override
        public R call() {
            // The predicate is evaluated on the member running the call, not on the submitting
            // node.
            return predicate == null || predicate.isApplicable() ? task.execute() : null;
        }
    }
}
