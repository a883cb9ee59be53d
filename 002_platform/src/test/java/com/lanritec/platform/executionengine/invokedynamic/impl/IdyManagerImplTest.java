/*
 * Tests the invokedynamic manager's rewriting of a generated class. Caller is run once as
 * compiled. Its class bytes are then rewritten and the instructions listed with ASM. Finally the
 * rewritten bytes are defined in a child class loader and run again, and the result is compared
 * with the first run. The bootstraps helper records each invokedynamic as name and bootstrap
 * method and each ordinary call as owner and method, so the test can show that no direct MathLib
 * call remains. Bytes that cannot be parsed must come back as the same array.
 */
package com.lanritec.platform.executionengine.invokedynamic.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.lanritec.objectweb.asm.ClassReader;
import com.lanritec.objectweb.asm.ClassVisitor;
import com.lanritec.objectweb.asm.Handle;
import com.lanritec.objectweb.asm.MethodVisitor;
import com.lanritec.objectweb.asm.Opcodes;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.executionengine.invokedynamic.IdyManager;
import com.lanritec.stubs.engine.LibraryRuntime;
import com.pegarules.generated.Caller;
import com.pegarules.generated.MathLib;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** IDY-1: library calls of a generated class rewritten to invokedynamic, loaded and run. */
class IdyManagerImplTest {
    private static byte[] bytes(Class<?> aClass) throws Exception {
        // getResourceAsStream resolves the simple name relative to the class's own package, so
        // this reads the compiled class file that sits beside it.
        try (InputStream in = aClass.getResourceAsStream(aClass.getSimpleName() + ".class")) {
            return in.readAllBytes();
        }
    }

    private static List<String> bootstraps(byte[] aClass) {
        List<String> names = new ArrayList<>();
        // Flags 0 make the reader parse method code as well, which the method visitor needs in
        // order to see call instructions.
        new ClassReader(aClass).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int aAccess, String aName, String aDesc, String aSignature, String[] aExceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitInvokeDynamicInsn(String aIndyName, String aIndyDesc, Handle aBootstrap, Object... aArgs) {
                        names.add(aIndyName + ":" + aBootstrap.getName());
                    }

                    @Override
                    public void visitMethodInsn(int aOpcode, String aOwner, String aMethodName, String aMethodDesc, boolean aInterface) {
                        names.add(aOwner + "." + aMethodName);
                    }
                };
            }
        }, 0);
        return names;
    }

    @Test
    void rewrittenClassLinksToLibrarySupportAndRuns() throws Exception {
        // MathLib is registered with the stub runtime before the manager initializes. The
        // rewritten calls checked below are expected to link to it.
        LibraryRuntime.addLibrary(MathLib.class);
        IdyManager manager = Guice.createInjector(new PlatformModule()).getInstance(IdyManager.class);
        manager.initialize();
        // greeting is reset before each Caller run because the run changes it. After the rewritten
        // run starts from Hello, it is expected to read Hello!.
        MathLib.greeting = "Hello";
        String before = Caller.run();

        byte[] rewritten = manager.instrument(bytes(Caller.class), Caller.class.getName());
        List<String> calls = bootstraps(rewritten);
        // The static calls add and pair go through linkFunction, and reads and writes of greeting
        // go through the same-package field bootstraps.
        assertTrue(calls.contains("add:linkFunction"), calls.toString());
        assertTrue(calls.contains("pair:linkFunction"), calls.toString());
        assertTrue(calls.contains("greeting:linkGetStaticFieldSamePackage"), calls.toString());
        assertTrue(calls.contains("greeting:linkPutStaticFieldSamePackage"), calls.toString());
        assertTrue(calls.stream().noneMatch(call -> call.startsWith("com/pegarules/generated/MathLib.")), calls.toString());

        // Defines only Caller from the rewritten bytes and delegates every other name to the
        // parent. The rewritten code therefore uses the same MathLib whose greeting the test sets
        // and checks.
        Class<?> loaded = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String aName, boolean aResolve) throws ClassNotFoundException {
                if (aName.equals(Caller.class.getName())) {
                    return defineClass(aName, rewritten, 0, rewritten.length);
                }
                return super.loadClass(aName, aResolve);
            }
        }.loadClass(Caller.class.getName());
        MathLib.greeting = "Hello";
        assertEquals(before, loaded.getMethod("run").invoke(null));
        assertEquals("Hello!", MathLib.greeting);
        // Once instrumentation has finished, the manager reports no current class name.
        assertEquals(null, manager.getCurrentClassName());
    }

    @Test
    void unreadableBytesComeBackUnchanged() {
        IdyManager manager = Guice.createInjector(new PlatformModule()).getInstance(IdyManager.class);
        manager.initialize();
        // Three bytes are not a class file, so instrument must return the very same array, whether
        // or not a class name is given.
        byte[] junk = { 1, 2, 3 };
        assertSame(junk, manager.instrument(junk, "com.pegarules.generated.Junk"));
        assertSame(junk, manager.instrument(junk, null));
    }
}
