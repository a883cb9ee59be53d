// Stand-in for the engine's internal database API: the public one plus schema changes of a class's table.
package com.lanritec.pegarules.priv.database;

import com.lanritec.pegarules.priv.database.schema.PegaSchemaBuilder;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;

public interface PegaDatabase extends Database {
    /** A builder of the table of the class in the database of that name. */
    PegaSchemaBuilder getSchemaBuilderForClass(String aClassName, String aDatabaseName) throws DatabaseException;

    /** A column of a table, by its JDBC type. */
    interface Column {
        int getType();
    }

    /** The column of the class's table that holds the property. */
    Column getColumnObjForProperty(String aClassName, String aPropertyName) throws DatabaseException;

    /** The property type (Text, Integer, Decimal, DateTime, TrueFalse) that fits a JDBC column type. */
    String getBestPegaTypeForColumnType(int aColumnType);

    /** Names the transaction that the next writes belong to. */
    void setCurrentTransaction(String aName) throws com.lanritec.pegarules.pub.PRException;

    /** Fails when writes of the current transaction are still pending. */
    void assertTransactionComplete() throws DatabaseException;
}
