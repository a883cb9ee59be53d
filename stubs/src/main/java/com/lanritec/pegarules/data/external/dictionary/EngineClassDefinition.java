// Stand-in for the engine's class definitions of the dictionary: a defined class, as the virtual table
// and the data layer see it (its name, whether it is concrete, its table). Its database facts (keys,
// mapping, database, ancestry through the class rules' pyDerivesFrom) come from the current thread's
// database; rule and work classes are those of Rule- and Work-; the class group is its class rule's
// pyClassGroup. The class map is the class hierarchy and the classes' tables.
package com.lanritec.pegarules.data.external.dictionary;

import com.lanritec.pegarules.data.external.access.EngineDatabase;
import com.lanritec.pegarules.data.external.access.EngineDatabaseTable;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.BadClassDefinitionException;
import com.lanritec.pegarules.pub.database.ClassDefinition;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.dictionary.ClassInfo;

import java.util.Iterator;
import java.util.List;

public final class EngineClassDefinition {
    private EngineClassDefinition() {
    }

    /** A defined class. */
    public interface I extends ClassDefinition {
        @Override
        String getName();

        boolean isConcrete();

        private static ClassDefinition classDef(String aClassName) {
            try {
                return ThreadContainer.get().getDatabase().getClassDef(aClassName);
            } catch (DatabaseException e) {
                throw new PRRuntimeException(e);
            }
        }

        private ClassDefinition definition() {
            return classDef(getName());
        }

        private boolean derivesFrom(String aBase) {
            ClassInfo base = ThreadContainer.get().getDictionary().getClassInfo(aBase);
            return getName().startsWith(aBase) || base != null && base.isAncestorOf(getName());
        }

        default boolean isRule() {
            return derivesFrom("Rule-");
        }

        default boolean isWork() {
            return derivesFrom("Work-");
        }

        /** The class whose table holds the class's instances: its own definition, whose table gives the schema. */
        default BaseClass getBaseClass() {
            return () -> getTable().getSchemaName();
        }

        /** The class's table. */
        default EngineDatabaseTable getTable() {
            throw new UnsupportedOperationException("No table known for class " + getName());
        }

        @Override
        default boolean isMappedToExternalTable() {
            return definition().isMappedToExternalTable();
        }

        @Override
        default List<String> getKeyPropertyList() {
            return definition().getKeyPropertyList();
        }

        @Override
        default String getDatabase() {
            return definition().getDatabase();
        }

        @Override
        default boolean isAncestorOf(String aClassName) {
            return definition().isAncestorOf(aClassName);
        }

        @Override
        default Iterator<ClassDefinition> getAncestorIter() {
            return definition().getAncestorIter();
        }

        @Override
        default Iterator<ClassDefinition> getDescendantIter() {
            return definition().getDescendantIter();
        }

        @Override
        default List<String> getAllAncestorClasses() {
            return definition().getAllAncestorClasses();
        }

        @Override
        default String getRuleSetName() {
            return definition().getRuleSetName();
        }

        @Override
        default java.util.Map<String, String> getPropertyToColumnMap() {
            return definition().getPropertyToColumnMap();
        }
    }

    /** The base class of a class, as far as its table's schema. */
    public interface BaseClass {
        String getSchemaName();
    }

    /** The class hierarchy and the classes' tables. */
    public interface Map {
        /** Whether the class derives from the ancestor; BadClassDefinitionException for a class that is not defined. */
        boolean isAncestorOf(String aAncestor, String aClassName) throws BadClassDefinitionException;

        EngineDatabaseTable getTableName(String aClassName, EngineDatabase aDatabase);

        /** The class's definition, or null when the class has no table. */
        I getDefOrNull(String aClassName);

        /** The class's definition (null when the class has no table). */
        default I getDef(String aClassName) {
            return getDefOrNull(aClassName);
        }
    }
}
