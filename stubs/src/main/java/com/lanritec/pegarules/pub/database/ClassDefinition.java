// Stand-in for the engine's database definition of a class: its keys, its table and its database.
package com.lanritec.pegarules.pub.database;

import java.util.List;

public interface ClassDefinition {
    /** True when the class is stored in a table of its own (a table mapping names it). */
    boolean isMappedToExternalTable();

    List<String> getKeyPropertyList();

    /** The name of the database that holds the class's table. */
    String getDatabase();

    /** The ruleset of the class rule. */
    String getRuleSetName();

    /** The columns of the class's table by the property each holds. */
    java.util.Map<String, String> getPropertyToColumnMap();
}
