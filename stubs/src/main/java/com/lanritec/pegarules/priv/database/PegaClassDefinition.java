// Stand-in for the engine's internal database definition of a class: its table and the type of its
// database.
package com.lanritec.pegarules.priv.database;

import com.lanritec.pegarules.pub.database.ClassDefinition;

public interface PegaClassDefinition extends ClassDefinition {
    /** The engine's number for the kind of database (8 and 9 are the non-relational ones). */
    int getDatabaseType();

    TableClassMappingInfo getTable();
}
