// Stand-in for the engine's library support: the targets that invokedynamic call sites of rule
// utility library calls link to. Each calls the function or static field that the bootstrap names,
// on the library classes of the library runtime stand-in.
package com.lanritec.pegarules.priv.generator;

import com.lanritec.stubs.engine.LibraryRuntime;

import java.lang.reflect.InvocationTargetException;

public final class LibrarySupport {
    /** The library operations; the linkers find each as its name plus "SamePackage" or "DiffPackage". */
    public enum LibraryRuntimeMethod {
        setLibraryStaticField,
        getLibraryStaticField
    }

    private LibrarySupport() {
    }

    public static Object resolveAndInvokeFunctionViaReflectionWithException(String aLibraryName, String aDecoratedName, Object[] aArguments)
            throws Throwable {
        try {
            return LibraryRuntime.function(aLibraryName, aDecoratedName).invoke(null, aArguments);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public static void setLibraryStaticFieldSamePackage(String aOwner, String aFieldName, Object aValue) throws IllegalAccessException {
        LibraryRuntime.field(aOwner, aFieldName).set(null, aValue);
    }

    public static void setLibraryStaticFieldDiffPackage(String aOwner, String aFieldName, Object aValue) throws IllegalAccessException {
        LibraryRuntime.field(aOwner, aFieldName).set(null, aValue);
    }

    public static Object getLibraryStaticFieldSamePackage(String aOwner, String aFieldName) throws IllegalAccessException {
        return LibraryRuntime.field(aOwner, aFieldName).get(null);
    }

    public static Object getLibraryStaticFieldDiffPackage(String aOwner, String aFieldName) throws IllegalAccessException {
        return LibraryRuntime.field(aOwner, aFieldName).get(null);
    }
}
