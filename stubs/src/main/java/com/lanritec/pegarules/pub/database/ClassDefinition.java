// Stand-in for the engine's database definition of a class: its keys and its table.
package com.lanritec.pegarules.pub.database;

import java.util.List;

public interface ClassDefinition {
    /** True when the class is stored in a table of its own (a table mapping names it). */
    boolean isMappedToExternalTable();

    List<String> getKeyPropertyList();

    /** The table the class is stored in. */
    DatabaseTable getTable() throws DatabaseException;

    /** The ruleset of the class rule. */
    String getRuleSetName();

    /** The columns of the class's table by the property each holds. */
    java.util.Map<String, String> getPropertyToColumnMap();
}
