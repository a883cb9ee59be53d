// Stand-in for the engine's internal database API: the name of the current transaction. The
// stand-in implementation is com.lanritec.stubs.engine.EngineDatabase.
package com.lanritec.pegarules.data.external.access;

import com.lanritec.pegarules.pub.database.Database;

public interface EngineDatabase extends Database {
    /** The name of the thread's open transaction; a commit or rollback opens the next one. */
    String getCurrentTransactionName();
}
