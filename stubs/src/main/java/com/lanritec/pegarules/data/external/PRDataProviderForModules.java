// Stand-in for the engine's data access for modules: native SQL over class tables.
package com.lanritec.pegarules.data.external;

import com.lanritec.pegarules.priv.database.INativeSQLBatchExecutor;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.util.StringMap;

import java.util.List;

public interface PRDataProviderForModules {
    INativeSQLBuilder getNativeSQLBuilder();

    /** A query's rows by column label; for other statements one row with pxResultCount. */
    List<StringMap> executeNativeSQL(INativeSQLBuilder aBuilder);

    /** The same, run for the thread. */
    default List<StringMap> executeNativeSQL(INativeSQLBuilder aBuilder, PRThread aThread) {
        return executeNativeSQL(aBuilder);
    }

    /** A batch of the statement, whose [:n] values each batch row gives. */
    INativeSQLBatchExecutor createNativeSQLBatch(INativeSQLBuilder aBuilder);
}
