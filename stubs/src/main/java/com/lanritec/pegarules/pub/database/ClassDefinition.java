// Stand-in for the engine's database definition of a class: its keys, its table and its database.
package com.lanritec.pegarules.pub.database;

import java.util.Iterator;
import java.util.List;

public interface ClassDefinition {
    /** True when the class is stored in a table of its own (a table mapping names it). */
    boolean isMappedToExternalTable();

    List<String> getKeyPropertyList();

    /** The class's name. */
    String getName();

    /** The definition of the class's class group (its class rule's pyClassGroup), or null. */
    default ClassDefinition getClassGroup() {
        com.lanritec.pegarules.pub.context.PRThread thread = com.lanritec.pegarules.pub.context.ThreadContainer.get();
        com.lanritec.pegarules.pub.dictionary.ClassInfo info = thread.getDictionary().getClassInfo(getName());
        String group = info == null ? null : info.fromDefinition("pyClassGroup");
        try {
            return group == null || group.isBlank() ? null : thread.getDatabase().getClassDef(group);
        } catch (DatabaseException e) {
            throw new com.lanritec.pegarules.pub.PRRuntimeException(e);
        }
    }

    /** The names of the classes this one derives from, nearest first, each once (a list the caller may change). */
    default List<String> getAllAncestorClassesListWithoutDuplicates() {
        return new java.util.ArrayList<>(new java.util.LinkedHashSet<>(getAllAncestorClasses()));
    }

    /** True when the other class derives, directly or through its parents, from this one. */
    boolean isAncestorOf(String aClassName);

    /** The definitions of the classes this one derives from, nearest first. */
    Iterator<ClassDefinition> getAncestorIter();

    /** The definitions of the classes that derive from this one. */
    Iterator<ClassDefinition> getDescendantIter();

    /** The names of the classes this one derives from, nearest first. */
    List<String> getAllAncestorClasses();

    /** The name of the database that holds the class's table. */
    String getDatabase();

    /** The ruleset of the class rule. */
    String getRuleSetName();

    /** The columns of the class's table by the property each holds. */
    java.util.Map<String, String> getPropertyToColumnMap();

    /** The table the class's instances are stored in. */
    DatabaseTable getTable();
}
