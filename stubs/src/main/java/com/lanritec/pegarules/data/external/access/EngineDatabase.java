// Stand-in for the engine's database interface of table maintenance.
package com.lanritec.pegarules.data.external.access;

import com.lanritec.pegarules.pub.database.DatabaseException;

public interface EngineDatabase {
    /** Reclaims the space of the deleted rows of the class's table. */
    void defragmentTableForClass(String aClassName) throws DatabaseException;
}
