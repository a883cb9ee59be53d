// Stand-in for the engine's database definition of a class.
package com.lanritec.pegarules.pub.database;

public interface ClassDefinition {
    /** The name of the database that holds the class's table. */
    String getDatabase();
}
