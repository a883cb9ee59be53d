package com.lanritec.platform.presence.datastore.database;

import com.google.common.util.concurrent.Striped;

import java.util.concurrent.locks.Lock;

/**
 * Serializes the writes of one operator's presence in a tenant: a lock per operator and tenant
 * (operator ids without regard to case), striped.
 */
public class DataGridLockController {
    private static final int LOCK_STRIPES = 64;
    private volatile Striped<Lock> mLocks = Striped.lock(LOCK_STRIPES);

    public void initialize() {
        mLocks = Striped.lock(LOCK_STRIPES);
    }

    private Lock lockOf(String aOperatorId, String aTenantId) {
        return mLocks.get(String.valueOf(aOperatorId).toLowerCase() + "|" + aTenantId);
    }

    public void lock(String aOperatorId, String aTenantId) {
        lockOf(aOperatorId, aTenantId).lock();
    }

    public void unlock(String aOperatorId, String aTenantId) {
        lockOf(aOperatorId, aTenantId).unlock();
    }
}
