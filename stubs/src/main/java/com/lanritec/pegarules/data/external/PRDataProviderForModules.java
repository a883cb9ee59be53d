// Stand-in for the engine's data access for modules: native SQL over class tables.
package com.lanritec.pegarules.data.external;

import com.lanritec.pegarules.data.external.access.BasicListSpecification;
import com.lanritec.pegarules.data.external.access.ConnectionManager;
import com.lanritec.pegarules.data.external.access.EngineDatabase;
import com.lanritec.pegarules.data.external.access.InstanceName;
import com.lanritec.pegarules.data.external.access.TableMap;
import com.lanritec.pegarules.data.external.dictionary.EngineClassDefinition;
import com.lanritec.pegarules.priv.database.INativeSQLBatchExecutor;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.BadClassDefinitionException;
import com.lanritec.pegarules.pub.database.BadInstanceDataException;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.util.StringMap;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

public interface PRDataProviderForModules {
    INativeSQLBuilder getNativeSQLBuilder();

    /** A query's rows by column label; for other statements one row with pxResultCount. */
    List<StringMap> executeNativeSQL(INativeSQLBuilder aBuilder);

    /** Runs the statement in the thread's context (the stand-in's connection is the data provider's own). */
    default List<StringMap> executeNativeSQL(INativeSQLBuilder aBuilder, PRThread aThread) {
        return executeNativeSQL(aBuilder);
    }

    /** The query's rows as the pages of .pxResults of a new page of the name (and pxResultCount). */
    ClipboardPage executeNativeSQL(String aPageName, INativeSQLBuilder aBuilder, PRThread aThread);

    /** A list of the class's instances in its table; BadClassDefinitionException when the class has no table. */
    BasicListSpecification ctorBasicListSpecification(String aClassName, String aListName, boolean aFlag1, boolean aFlag2,
            EngineDatabase aDatabase) throws BadClassDefinitionException;

    /** The class's definition (getClassMap().getDefOrNull: null when the class has no table). */
    EngineClassDefinition.I getClass(String aClassName);

    EngineClassDefinition.Map getClassMap();

    TableMap getTableMap();

    InstanceName getInstanceName();

    /** Whether the node serves several tenants. */
    boolean isMultiTenantEnvironment();

    /** A batch of the statement, whose [:n] values each batch row gives. */
    INativeSQLBatchExecutor createNativeSQLBatch(INativeSQLBuilder aBuilder) throws com.lanritec.pegarules.pub.database.DatabaseException;

    /** The facts of the class's table (its columns), or null when the class has no table. */
    com.lanritec.pegarules.data.external.access.TableInformation getTableInformation(String aClassName);

    /** Sends the request to the BI server through the engine's REST connector; the response page. */
    ClipboardPage invokeBIConnector(String aEndpoint, String aJson, String aMethod, java.util.Map<String, String> aHeaders);

    /** The manager of the connections to the node's database. */
    ConnectionManager getConnectionManager();

    /** The type of the node's database (PostgreSQL: 5, as its class definitions give). */
    int getDatabaseType();

    /**
     * The stream (pzPVStream) of the result set's current row, or null when the row has none;
     * BadInstanceDataException when the result set has no stream column.
     */
    byte[] getStreamBytes(ResultSet aResultSet, ResultSetMetaData aMetaData) throws SQLException, BadInstanceDataException;

    /**
     * The SQL ready for a JDBC statement: its {Class:X} placeholders made table names; the prepared values are
     * added to aOutValues in the order of the statement's ? markers.
     */
    String preProcessQueryAndUpdatePreparedInserts(String aSQL, List<?> aPreparedValues, List<Object> aOutValues);
}
