// Stand-in for the engine's database API: instances of classes stored in their class tables.
package com.lanritec.pegarules.pub.database;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.util.StringMap;

public interface Database {
    /** The stored instance whose keys the page holds, or null; DatabaseException when the database fails. */
    ClipboardPage open(ClipboardPage aKeys, boolean aLock) throws DatabaseException;

    ClipboardPage open(StringMap aKeys, boolean aLock) throws DatabaseException;

    /** The stored instance of the handle (its pzInsKey), or null. */
    ClipboardPage open(String aHandle, boolean aLock) throws DatabaseException;

    /** Writes the instance in the current transaction. */
    void save(ClipboardPage aPage, boolean aOverrideLock, boolean aSkipValidation);

    void save(ClipboardPage aPage, boolean aOverrideLock, boolean aSkipValidation, boolean aWriteNow);

    /** Writes the instance at the next commit. */
    void saveDeferred(ClipboardPage aPage, boolean aOverrideLock, boolean aSkipValidation);

    void saveDeferred(ClipboardPage aPage, boolean aOverrideLock, boolean aSkipValidation, boolean aWriteNow);

    void delete(String aHandle, boolean aOverrideLock, boolean aSkipValidation, boolean aWriteNow, Object aReason) throws DatabaseException;

    void deleteDeferred(String aHandle, boolean aOverrideLock, boolean aSkipValidation, boolean aWriteNow, Object aReason) throws DatabaseException;

    void commit();

    void rollback() throws DatabaseException;

    /**
     * Runs SQL in which {Class:X} stands for the table of class X, {Page.P} for the value of P on the
     * thread's page Page and {.P} for the value of property P of aResults (both bound as parameters);
     * a query's rows go to .pxResults.
     */
    int executeRDB(String aSql, ClipboardPage aResults) throws DatabaseException;

    /** The pzInsKey of an instance: its class and key values. */
    String getHandle(ClipboardPage aPage);

    LockManager getLockManager();

    /** The database definition of the class: its keys and whether a table mapping names its table. */
    ClassDefinition getClassDef(String aClassName) throws DatabaseException;

    /** The column of the class's table that holds the property, or null. */
    String getColumnForProperty(String aClassName, String aPropertyName) throws DatabaseException;

    /** Runs the report query; its rows become the pxResults pages of aResults. */
    int executeRDB(com.lanritec.pegarules.data.external.sqlgeneration.SQLSelectQueryCreator aQuery, ClipboardPage aResults) throws DatabaseException;

    /**
     * Adds an entry to the system's updates cache, which the system pulse carries to the nodes: its type (e.g.
     * RRFTS), two keys and its parameters.
     *
     * @param aThisNode   whether this node performs it too
     * @param aOtherNodes whether the other nodes perform it
     */
    void addToUpdatesCache(String aType, String aKey1, String aKey2, String aParameters, boolean aThisNode, boolean aOtherNodes)
            throws DatabaseException;
}
