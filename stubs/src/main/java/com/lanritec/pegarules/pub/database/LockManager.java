// Stand-in for the engine's named locks, shared by the nodes through the database.
package com.lanritec.pegarules.pub.database;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.util.StringMap;

public interface LockManager {
    /** Locks the instance; true when this owner holds the lock. */
    boolean lock(ClipboardPage aPage, boolean aReleaseOnCommit) throws DatabaseException;

    /** 1 when the lock was acquired, 0 when another owner holds it. */
    int acquireLock(String aName, boolean aReleaseOnCommit, StringMap aContext);

    void unlock(String aName, boolean aReleaseOnCommit) throws DatabaseException;
}
