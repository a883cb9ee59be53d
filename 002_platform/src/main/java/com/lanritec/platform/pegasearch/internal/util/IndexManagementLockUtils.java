package com.lanritec.platform.pegasearch.internal.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The node's lock over changes to its search node (start, re-initialization, shutdown). The thread that holds
 * it may take it again (a re-initialization shuts the node down under it).
 */
public final class IndexManagementLockUtils
{
    private static final ReentrantLock NODE_LOCK = new ReentrantLock();

    private IndexManagementLockUtils()
    {
    }

    public static void acquireNodeLock()
    {
        NODE_LOCK.lock();
    }

    public static void releaseNodeLock()
    {
        NODE_LOCK.unlock();
    }
}
