package com.lanritec.platform.datagrid.atomiccounter;

import com.google.inject.Inject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IAtomicLong;
import com.lanritec.platform.cluster.internal.ClusterProvider;

/**
 * Hands out the cluster's counters by name, as Hazelcast atomic longs of the running cluster.
 */
public class DistributedAtomicCounterController {
    private final ClusterProvider mClusterProvider;

    @Inject
    public DistributedAtomicCounterController(ClusterProvider aClusterProvider) {
        mClusterProvider = aClusterProvider;
    }

    /** The counter of the name; a counter that the cluster does not hold yet starts at the initial value. */
    public DistributedAtomicCounter getOrCreateCounter(String aName, long aInitialValue) {
        HazelcastInstance hazelcast = mClusterProvider.getClusterObject();
        boolean isNew = hazelcast.getDistributedObjects().stream()
                .noneMatch(object -> object instanceof IAtomicLong && aName.equals(object.getName()));
        IAtomicLong counter = hazelcast.getAtomicLong(aName);
        if (isNew && aInitialValue != 0) {
            counter.compareAndSet(0, aInitialValue);
        }
        return new DistributedAtomicCounter() {
            @Override
            public long get() {
                return counter.get();
            }

            @Override
            public long addAndGet(long aDelta) {
                return counter.addAndGet(aDelta);
            }

            @Override
            public long getAndSet(long aValue) {
                return counter.getAndSet(aValue);
            }
        };
    }
}
