// Stand-in for the engine's internal database API: schema DDL, table maintenance, the name of the current transaction and
// listing by a specification. The stand-in implementation is com.lanritec.stubs.engine.EngineDatabase.
package com.lanritec.pegarules.data.external.access;

import com.lanritec.pegarules.priv.database.ResultIteratorResultPackager;
import com.lanritec.pegarules.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;

import java.util.List;

public interface EngineDatabase extends Database {
    /** The requestor thread the database works for (the stand-in's databases work for the current thread). */
    default com.lanritec.pegarules.pub.context.PRThread getThread() {
        return com.lanritec.pegarules.pub.context.ThreadContainer.get();
    }

    /** Runs the statements in one transaction on the named database (null: the default one). */
    void executeDBSchemaDDL(List<? extends DDLWrapper> aStatements, String aDatabaseName, String aUserName, String aPassword)
            throws DatabaseException;

    /** The same, for statements that make the table of a class. */
    void executeDBSchemaDDL(List<? extends DDLWrapper> aStatements, String aDatabaseName, String aClassName, String aTableName,
            String aUserName, String aPassword) throws DatabaseException;

    /** Reclaims the space of the deleted rows of the class's table. */
    void defragmentTableForClass(String aClassName) throws DatabaseException;

    /** The name of the thread's open transaction; a commit or rollback opens the next one. */
    String getCurrentTransactionName();

    /** Lists the instances that the specification selects into the packager. */
    void list(BasicListSpecification aSpec, ResultIteratorResultPackager aPackager) throws DatabaseException;

    /** The stored instances of the class (exactly that class), in the order of their keys. */
    List<ClipboardPage> list(String aClassName);
}
