// Stand-in for the engine's dictionary.
package com.lanritec.pegarules.pub.dictionary;

public interface Dictionary {
    ClassInfo getClassInfo(String aClassName);

    /** The definition of the property in the class or an ancestor, or null. */
    ImmutablePropertyInfo getImmutablePropertyInfo(String aClassName, String aPropertyName);

    /** A field of the property's rule, or "" when the property or field is not there. */
    String fromDefinition(String aClassName, String aPropertyName, String aField);

    /** A field of the class rule, or "" when the class or field is not there. */
    String fromDefinition(String aClassName, String aField);

    /** The property's label, or its name when it has none. */
    String getPropertyLabel(String aClassName, String aPropertyName);

    /** Forgets what the dictionary has cached. */
    void reset();
}
