// Stand-in for the engine's rule utility library runtime: which generated classes are libraries and
// which of their members are functions and static fields.
package com.lanritec.pegarules.generation.external.library;

public interface ILibraryRuntime {
    boolean isRuleUtilityLibrary(String aLibraryName);

    boolean isRuleUtilityFunction(String aLibraryName, String aFunctionName);

    /** The name under which the function with these argument types (return type last) is invoked, or null. */
    String getDecoratedFunctionName(String aLibraryName, String aFunctionName, String[] aTypes);

    boolean isLibraryStaticField(String aLibraryName, String aFieldName);
}
