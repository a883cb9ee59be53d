// Stand-in for the engine's class definition.
package com.lanritec.pegarules.pub.dictionary;

public interface ClassInfo {
    boolean isAncestorOf(String aClassName);

    /** A field of the class rule, such as pyLabel. */
    String fromDefinition(String aField);

    /** Whether instances of the class can be made (not abstract). */
    boolean isConcrete();

    /** Whether the class is the named class or derives from it. */
    boolean isChildOf(String aClassName);
}
