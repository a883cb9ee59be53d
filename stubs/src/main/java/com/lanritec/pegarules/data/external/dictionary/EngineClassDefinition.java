// Stand-in for the engine's definition of a class as the data layer sees it: rule or work, its keys,
// class group, table and whether a table mapping names that table. Ancestry comes from the class
// rules (pyDerivesFrom); the class group is its class rule's pyClassGroup.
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

    public interface I extends ClassDefinition {
        boolean isRule();

        boolean isWork();

        /** The definition of the class's class group, or null. */
        ClassDefinition getClassGroup();

        EngineDatabaseTable getTable();
    }

    /** The definition of the class stored in the table. */
    public static I of(String aClassName, String aTable) {
        return new I() {
            private ClassDefinition definition() {
                return ThreadContainer.get().getDatabase().getClassDef(aClassName);
            }

            private boolean derivesFrom(String aBase) {
                ClassInfo base = ThreadContainer.get().getDictionary().getClassInfo(aBase);
                return aClassName.startsWith(aBase) || base != null && base.isAncestorOf(aClassName);
            }

            @Override
            public boolean isRule() {
                return derivesFrom("Rule-");
            }

            @Override
            public boolean isWork() {
                return derivesFrom("Work-");
            }

            @Override
            public List<String> getKeyPropertyList() {
                return definition().getKeyPropertyList();
            }

            @Override
            public ClassDefinition getClassGroup() {
                ClassInfo info = ThreadContainer.get().getDictionary().getClassInfo(aClassName);
                String group = info == null ? null : info.fromDefinition("pyClassGroup");
                if (group == null || group.isBlank()) {
                    return null;
                }
                return ThreadContainer.get().getDatabase().getClassDef(group);
            }

            @Override
            public boolean isMappedToExternalTable() {
                return definition().isMappedToExternalTable();
            }

            @Override
            public String getName() {
                return aClassName;
            }

            @Override
            public boolean isAncestorOf(String aOther) {
                return definition().isAncestorOf(aOther);
            }

            @Override
            public Iterator<ClassDefinition> getAncestorIter() {
                return definition().getAncestorIter();
            }

            @Override
            public Iterator<ClassDefinition> getDescendantIter() {
                return definition().getDescendantIter();
            }

            @Override
            public List<String> getAllAncestorClasses() {
                return definition().getAllAncestorClasses();
            }

            @Override
            public EngineDatabaseTable getTable() {
                return new EngineDatabaseTable(aTable);
            }
        };
    }
}
