// Stand-in for the engine's rule utility library runtime: the generated library classes
// (com.pegarules.generated.<library>) that their supplier registers, with their public static
// functions and static fields looked up by reflection. A function's decorated name is its name
// followed by its argument types, as in add(int,int).
package com.lanritec.stubs.engine;

import com.lanritec.pegarules.generation.external.library.ILibraryRuntime;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class LibraryRuntime implements ILibraryRuntime {
    private static final String PACKAGE = "com.pegarules.generated.";
    private static final Map<String, Class<?>> LIBRARIES = new ConcurrentHashMap<>();

    /** Registers a generated library class under its simple name. */
    public static void addLibrary(Class<?> aLibrary) {
        if (!aLibrary.getName().equals(PACKAGE + aLibrary.getSimpleName())) {
            throw new IllegalArgumentException(aLibrary + " is not in " + PACKAGE);
        }
        LIBRARIES.put(aLibrary.getSimpleName(), aLibrary);
    }

    private static Class<?> library(String aLibraryName) {
        Class<?> library = LIBRARIES.get(aLibraryName);
        if (library == null) {
            throw new IllegalArgumentException("No library " + aLibraryName);
        }
        return library;
    }

    private static String decorate(Method aMethod) {
        return aMethod.getName() + Arrays.stream(aMethod.getParameterTypes()).map(Class::getTypeName)
                .collect(Collectors.joining(",", "(", ")"));
    }

    /** The public static function of a library with a decorated name. */
    public static Method function(String aLibraryName, String aDecoratedName) {
        for (Method method : library(aLibraryName).getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && decorate(method).equals(aDecoratedName)) {
                return method;
            }
        }
        throw new IllegalArgumentException("No function " + aDecoratedName + " in library " + aLibraryName);
    }

    /** The static field of the library whose internal (slash) name is given. */
    public static Field field(String aOwner, String aFieldName) {
        try {
            Field field = library(aOwner.substring(aOwner.lastIndexOf('/') + 1)).getDeclaredField(aFieldName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean isRuleUtilityLibrary(String aLibraryName) {
        return LIBRARIES.containsKey(aLibraryName);
    }

    @Override
    public boolean isRuleUtilityFunction(String aLibraryName, String aFunctionName) {
        return Arrays.stream(library(aLibraryName).getMethods())
                .anyMatch(method -> Modifier.isStatic(method.getModifiers()) && method.getName().equals(aFunctionName));
    }

    @Override
    public String getDecoratedFunctionName(String aLibraryName, String aFunctionName, String[] aTypes) {
        String decorated = aFunctionName + "(" + String.join(",", Arrays.copyOf(aTypes, aTypes.length - 1)) + ")";
        for (Method method : library(aLibraryName).getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && decorate(method).equals(decorated)
                    && method.getReturnType().getTypeName().equals(aTypes[aTypes.length - 1])) {
                return decorated;
            }
        }
        return null;
    }

    @Override
    public boolean isLibraryStaticField(String aLibraryName, String aFieldName) {
        return Arrays.stream(library(aLibraryName).getDeclaredFields())
                .anyMatch(field -> Modifier.isStatic(field.getModifiers()) && field.getName().equals(aFieldName));
    }
}
