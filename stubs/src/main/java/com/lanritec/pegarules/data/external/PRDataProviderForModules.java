// Stand-in for the engine's data access for modules: native SQL over class tables.
package com.lanritec.pegarules.data.external;

import com.lanritec.pegarules.priv.database.INativeSQLBatchExecutor;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.pub.util.StringMap;

import java.util.List;

public interface PRDataProviderForModules {
    INativeSQLBuilder getNativeSQLBuilder();

    /** A query's rows by column label; for other statements one row with pxResultCount. */
    List<StringMap> executeNativeSQL(INativeSQLBuilder aBuilder);

    /** A batch of the statement, whose [:n] values each batch row gives. */
    INativeSQLBatchExecutor createNativeSQLBatch(INativeSQLBuilder aBuilder);

    /** Runs the statement in the thread's context (the stand-in's connection is the data provider's own). */
    default List<StringMap> executeNativeSQL(INativeSQLBuilder aBuilder, com.lanritec.pegarules.pub.context.PRThread aThread) {
        return executeNativeSQL(aBuilder);
    }

    boolean isMultiTenantEnvironment();

    com.lanritec.pegarules.data.external.dictionary.EngineClassDefinition.Map getClassMap();

    com.lanritec.pegarules.data.external.dictionary.EngineClassDefinition.I getClass(String aClassName);
}
