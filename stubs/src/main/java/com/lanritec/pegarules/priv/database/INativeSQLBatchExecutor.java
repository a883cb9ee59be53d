// Stand-in for the engine's batch of one native SQL statement.
package com.lanritec.pegarules.priv.database;

import java.util.Map;

public interface INativeSQLBatchExecutor {
    /** Adds a row: each [:n] marker of the statement to its value. */
    void addToBatch(Map<String, String> aValues);

    /** Runs the rows; the count of rows each one changed. */
    int[] executeBatch() throws com.lanritec.pegarules.pub.database.DatabaseException;

    /** The rows added so far. */
    int getBatchSize();
}
