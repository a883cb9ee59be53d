package com.lanritec.platform.datagrid.atomiccounter;

/**
 * A counter shared by the members of the cluster.
 */
public interface DistributedAtomicCounter {
    long get();

    long addAndGet(long aDelta);

    long getAndSet(long aValue);
}
