// Stand-in for the engine's internal database API: the public one plus schema changes of a class's table.
package com.lanritec.pegarules.priv.database;

import com.lanritec.pegarules.priv.database.schema.PegaSchemaBuilder;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;

public interface PegaDatabase extends Database {
    /** A builder of the table of the class in the database of that name. */
    PegaSchemaBuilder getSchemaBuilderForClass(String aClassName, String aDatabaseName) throws DatabaseException;
}
