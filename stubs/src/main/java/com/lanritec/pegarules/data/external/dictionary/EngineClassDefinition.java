// Stand-in for the engine's class definitions of the dictionary: a defined class, as the virtual table
// and the data layer see it. Its database facts (keys, mapping, database, ancestry through the class
// rules' pyDerivesFrom) come from the current thread's database; rule and work classes are those of
// Rule- and Work-; the class group is its class rule's pyClassGroup. A class made by of() also knows
// its table.
package com.lanritec.pegarules.data.external.dictionary;

import com.lanritec.pegarules.data.external.access.EngineDatabaseTable;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.ClassDefinition;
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

        private ClassDefinition definition() {
            return ThreadContainer.get().getDatabase().getClassDef(getName());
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

        /** The definition of the class's class group, or null. */
        default ClassDefinition getClassGroup() {
            ClassInfo info = ThreadContainer.get().getDictionary().getClassInfo(getName());
            String group = info == null ? null : info.fromDefinition("pyClassGroup");
            return group == null || group.isBlank() ? null : ThreadContainer.get().getDatabase().getClassDef(group);
        }

        /** The class's table; only a class made by of() knows it. */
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
    }

    /** The definition of the class stored in the table. */
    public static I of(String aClassName, String aTable) {
        return new I() {
            @Override
            public String getName() {
                return aClassName;
            }

            @Override
            public EngineDatabaseTable getTable() {
                return new EngineDatabaseTable(aTable);
            }
        };
    }
}
