/*
 * Rewrites calls to rule utility library functions, and reads and writes of those libraries'
 * static fields, into invokedynamic instructions during bytecode instrumentation, and supplies the
 * bootstrap methods those instructions link through. Each attempt method screens the instruction's
 * owner and member against the library runtime. On a match it emits an invokedynamic whose static
 * arguments carry the library or owner name and the member name, and returns true. When an
 * instruction is first executed, its bootstrap binds those constants into a LibrarySupport static
 * method and fixes the result in a ConstantCallSite. Field rewriting reads the class being
 * instrumented from the manager, so setManager must have been called before.
 */
package com.lanritec.platform.executionengine.invokedynamic.impl;

import static java.lang.invoke.MethodHandles.insertArguments;

import com.lanritec.objectweb.asm.Handle;
import com.lanritec.objectweb.asm.MethodVisitor;
import com.lanritec.objectweb.asm.Opcodes;
import com.lanritec.objectweb.asm.Type;
import com.lanritec.pegarules.generation.external.library.ILibraryRuntime;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.generator.LibrarySupport;
import com.lanritec.platform.executionengine.invokedynamic.IdyInstrumentationHandler;
import com.lanritec.platform.executionengine.invokedynamic.IdyManager;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.util.Arrays;

public class IdyLibraryCallLinkageHandler implements IdyInstrumentationHandler {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    static final LogHelper oLog = new LogHelper(IdyLibraryCallLinkageHandler.class);

    // ////////////////////////////////////////
    //
    // CONSTANTS
    //
    // ////////////////////////////////////////

    private static final Handle LINK_FUNCTION_HANDLE;
    private static final Handle LINK_PUT_STATIC_FIELD_HANDLE_SAME_PACKAGE;
    private static final Handle LINK_PUT_STATIC_FIELD_HANDLE_DIFF_PACKAGE;
    private static final Handle LINK_GET_STATIC_FIELD_HANDLE_SAME_PACKAGE;
    private static final Handle LINK_GET_STATIC_FIELD_HANDLE_DIFF_PACKAGE;

    static {
        // Each handle names one of the link methods below by string, with descriptor (Lookup,
        // String, MethodType, Object[])CallSite. The trailing Object[] receives the static
        // arguments given to visitInvokeDynamicInsn. A name that does not match a method here is
        // only discovered when the instruction is first linked at run time.
        LINK_FUNCTION_HANDLE = new Handle(Opcodes.H_INVOKESTATIC,
                Type.getInternalName(IdyLibraryCallLinkageHandler.class), "linkFunction",
                MethodType.methodType(CallSite.class, Lookup.class, String.class, MethodType.class, Object[].class)
                        .toMethodDescriptorString());

        LINK_PUT_STATIC_FIELD_HANDLE_SAME_PACKAGE = new Handle(Opcodes.H_INVOKESTATIC,
                Type.getInternalName(IdyLibraryCallLinkageHandler.class), "linkPutStaticFieldSamePackage",
                MethodType.methodType(CallSite.class, Lookup.class, String.class, MethodType.class, Object[].class)
                        .toMethodDescriptorString());
        LINK_PUT_STATIC_FIELD_HANDLE_DIFF_PACKAGE = new Handle(Opcodes.H_INVOKESTATIC,
                Type.getInternalName(IdyLibraryCallLinkageHandler.class), "linkPutStaticFieldDiffPackage",
                MethodType.methodType(CallSite.class, Lookup.class, String.class, MethodType.class, Object[].class)
                        .toMethodDescriptorString());

        LINK_GET_STATIC_FIELD_HANDLE_SAME_PACKAGE = new Handle(Opcodes.H_INVOKESTATIC,
                Type.getInternalName(IdyLibraryCallLinkageHandler.class), "linkGetStaticFieldSamePackage",
                MethodType.methodType(CallSite.class, Lookup.class, String.class, MethodType.class, Object[].class)
                        .toMethodDescriptorString());
        LINK_GET_STATIC_FIELD_HANDLE_DIFF_PACKAGE = new Handle(Opcodes.H_INVOKESTATIC,
                Type.getInternalName(IdyLibraryCallLinkageHandler.class), "linkGetStaticFieldDiffPackage",
                MethodType.methodType(CallSite.class, Lookup.class, String.class, MethodType.class, Object[].class)
                        .toMethodDescriptorString());
    }

    // ////////////////////////////////////////
    //
    // FIELDS
    //
    // ////////////////////////////////////////

    private IdyManager mManager;

    /**
     * Answers which owner names are libraries and which members are functions or static fields,
     * and maps a function to its decorated name.
     */
    private ILibraryRuntime libraryRuntime;

    // ////////////////////////////////////////
    //
    // SETUP
    //
    // ////////////////////////////////////////

    public IdyLibraryCallLinkageHandler(ILibraryRuntime libraryRuntime) {
        // The manager is not set here; it arrives later through setManager.
        this.libraryRuntime = libraryRuntime;
    }

    // ////////////////////////////////////////
    //
    // OVERRIDE HOOKS
    //
    // ////////////////////////////////////////

    @Override
    public boolean attemptMethodInstrumentation(MethodVisitor aMv, final int aOpcode, final String aOwner,
            final String aName, final String aDesc) {
        boolean handled = false;
        // Any exception thrown while screening or emitting is logged below, and the method then
        // returns false.
        try {
            // verify that this is a call into a function defined in a rule utility library
            if (matches(aOwner, aName, aDesc, new Filter() {
                @Override
                public boolean screen(String aInputOwnerClassName, String aInputName, String aInputDesc) {
                    // verify that this is a call into an rul-defined class (as opposed to java-defined class)
                    // by check if it is within the list of generated packages ie. com.pegarules.generated

                    if (!aInputOwnerClassName.startsWith("com/pegarules/generated")
                            || !"com/pegarules/generated".equals(aInputOwnerClassName.substring(0,
                                    aInputOwnerClassName.lastIndexOf("/")))) {

                        if (oLog.isDebugEnabled()) {
                            oLog.debug("package name of %1$s is not the expected library package name",
                                    new Object[] { aInputOwnerClassName });
                        }
                        return false;
                    }

                    // this would be the name of the library
                    String libraryName = aInputOwnerClassName.substring(aInputOwnerClassName.lastIndexOf("/") + 1);

                    // An owner that ends in a slash gives an empty name, which is rejected here
                    // before the runtime is consulted.
                    if (libraryName == null || libraryName.isEmpty()
                            || !libraryRuntime.isRuleUtilityLibrary(libraryName)) {

                        if (oLog.isDebugEnabled()) {
                            oLog.debug("%1$s is not a library", new Object[] { libraryName });
                        }
                        return false;
                    }

                    // this would be the name of the RUF
                    if (!libraryRuntime.isRuleUtilityFunction(libraryName, aInputName)) {

                        if (oLog.isDebugEnabled()) {
                            oLog.debug("%1$s is not a function defined in library %2$s",
                                    new Object[] { aInputName, libraryName });
                        }
                        return false;
                    }

                    return true;
                }
            })) {

                // Taken from the same owner string the filter screened, so this is the library
                // name accepted there.
                String libraryName = aOwner.substring(aOwner.lastIndexOf("/") + 1);
                // The runtime receives library, function and the type names from convertToTypes.
                // If it returns null, no instruction is emitted and handled stays false.
                String decoratedName = libraryRuntime.getDecoratedFunctionName(libraryName, aName,
                        convertToTypes(aDesc));
                if (oLog.isDebugEnabled()) {
                    oLog.debug("found decoratedname=%1$s for library=%2$s, function=%3$s, methodtype=%4$s",
                            new Object[] { decoratedName, libraryName, aName, aDesc });
                }
                if (decoratedName != null) {
                    // The invokedynamic keeps the call's own name and descriptor, so the operand
                    // stack is consumed and filled just as by the replaced call. The library name
                    // and decorated name become the two static arguments read by linkFunction.
                    aMv.visitInvokeDynamicInsn(aName, aDesc, LINK_FUNCTION_HANDLE, new Object[] { libraryName,
                                    decoratedName });

                    // check for hack needs
                    Type returnType = Type.getReturnType(aDesc);
                    if (returnType.getSort() == Type.ARRAY) {
                        Type elementType = returnType.getElementType();
                        if (elementType.getSort() == Type.OBJECT) {
                            if (oLog.isDebugEnabled()) {
                                oLog.debug(" ***** HACKING AROUND JVM BUG FOR CALL TO %s.%s",
                                        new Object[] { libraryName, decoratedName });
                            }
                            aMv.visitTypeInsn(Opcodes.CHECKCAST, returnType.getDescriptor());
                        }
                    }

                    handled = true;
                }
            }
        } catch (Exception e) {
            oLog.error("error occured while attempting instrument RUF calls", e);
        }
        return handled;
    }

    @Override
    public boolean attemptFieldInstrumentation(MethodVisitor aMv, final int aOpcode, final String aOwner,
            final String aName, final String aDesc) {
        boolean handled = false;
        try {
            if (matches(aOwner, aName, aDesc, new Filter() {
                @Override
                public boolean screen(String aInputOwnerClassName, String aInputName, String aInputDesc) {
                    // verify that this is a call into an rul-defined class (as opposed to java-defined class)
                    // by check if it is within the list of generated packages ie. com.pegarules.generated
                    if (!aInputOwnerClassName.startsWith("com/pegarules/generated")
                            || !"com/pegarules/generated".equals(aInputOwnerClassName.substring(0,
                                    aInputOwnerClassName.lastIndexOf("/")))) {

                        if (oLog.isDebugEnabled()) {
                            oLog.debug("package name of %1$s is not the expected library package name",
                                    new Object[] { aInputOwnerClassName });
                        }
                        return false;
                    }

                    // if the library class instrumenting is also a library function/variable and accessing its own
                    // variables, rewriting its own variables with call into libraryruntime would product circular situation, which is bad
                    // thus take the opportunity to check this and not rewrite

                    String ownerClassName = aInputOwnerClassName.replace('/', '.');
                    // The manager records the dotted class name for this thread in
                    // IdyManagerImpl.instrument, which is why the owner is converted to dots
                    // before comparing. For example, owner com/pegarules/generated/MathLib seen
                    // while instrumenting com.pegarules.generated.MathLib is left as a plain field
                    // access.
                    if (ownerClassName.equals(getManager().getCurrentClassName())) {

                        if (oLog.isDebugEnabled()) {
                            oLog.debug("referencing %1$s.%2$s in owning class %3$s, DO NOT re-write!!!",
                                    new Object[] { aInputOwnerClassName, aInputName,
                                            getManager().getCurrentClassName() });
                        }
                        return false;
                    }

                    // this would be the name of the library
                    String libraryName = aInputOwnerClassName.substring(aInputOwnerClassName.lastIndexOf("/") + 1);

                    if (libraryName == null || libraryName.isEmpty()
                            || !libraryRuntime.isRuleUtilityLibrary(libraryName)) {

                        if (oLog.isDebugEnabled()) {
                            oLog.debug("%1$s is not a library", new Object[] { libraryName });
                        }
                        return false;
                    }

                    // this would be the name of the RUL static variable
                    if (!libraryRuntime.isLibraryStaticField(libraryName, aInputName)) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("%1$s is not a static variable defined in library %2$s",
                                    new Object[] { aInputName, libraryName });
                        }
                        return false;
                    }

                    return true;
                }
            })) {
                // The class being instrumented counts as same package only when it sits directly
                // in com/pegarules/generated. com.pegarules.generated.Foo becomes
                // com/pegarules/generated/Foo, whose last slash is at index 23, the length of the
                // prefix, so samePackage is true. A class in a subpackage or elsewhere gets the
                // DiffPackage bootstraps.
                boolean samePackage = false;
                String currClassName = getManager().getCurrentClassName().replace('.', '/');
                int last = currClassName.lastIndexOf("/");
                if (currClassName.startsWith("com/pegarules/generated") && last == "com/pegarules/generated".length()) {
                    samePackage = true;
                }

                switch (aOpcode) {
                case Opcodes.PUTSTATIC:
                    aMv.visitInvokeDynamicInsn(aName, Type.getMethodDescriptor(Type.VOID_TYPE, new Type[]{Type.getType(aDesc)}), samePackage ? LINK_PUT_STATIC_FIELD_HANDLE_SAME_PACKAGE
                            : LINK_PUT_STATIC_FIELD_HANDLE_DIFF_PACKAGE, new Object[] { aOwner, aName });
                    handled = true;
                    break;
                case Opcodes.GETSTATIC:
                    aMv.visitInvokeDynamicInsn(aName, Type.getMethodDescriptor(Type.getType(aDesc), new Type[]{}), samePackage ? LINK_GET_STATIC_FIELD_HANDLE_SAME_PACKAGE
                            : LINK_GET_STATIC_FIELD_HANDLE_DIFF_PACKAGE, new Object[] { aOwner, aName });
                    handled = true;
                    break;
                }
            }
        } catch (Exception e) {
            oLog.error("error occured while attempting instrument RUL static field", e);
        }
        return handled;
    }

    interface Filter {
        boolean screen(String ownerClassName, String name, String desc);
    }

    /**
     * The filter's screen result alone decides the match; the three values are passed to it
     * unchanged.
     */
    private boolean matches(String aInputOwnerClassName, String aInputName, String aInputDesc, Filter aFilter) {
        return aFilter.screen(aInputOwnerClassName, aInputName, aInputDesc);
    }

    // ///////////////////////////////
    //
    // PRIVATE HELPERS
    //
    // ///////////////////////////////
    private String[] convertToTypes(String aDesc) {
        // Lists the parameter class names followed by the return class name.
        // (I[Ljava/lang/String;)Ljava/lang/Object; gives [int, java.lang.String[],
        // java.lang.Object], and ()V gives [void].
        Type tmp = Type.getType(aDesc);
        String[] methodType = new String[tmp.getArgumentTypes().length + 1];

        for (int iii = 0; iii < tmp.getArgumentTypes().length; iii++) {
            methodType[iii] = tmp.getArgumentTypes()[iii].getClassName();
        }

        methodType[methodType.length - 1] = tmp.getReturnType().getClassName();

        if (oLog.isDebugEnabled()) {
            oLog.debug(String.format("converted type descriptor %1$s to %2$s", aDesc, Arrays.toString(methodType)));
        }
        return methodType;
    }

    // ///////////////////////////////
    //
    // INVOKEDYNAMIC BOOTSTRAP
    //
    // ////////////////////////////////

    public static java.lang.invoke.CallSite linkFunction(Lookup aLookup, String aName, MethodType aMethodType,
            Object... aArguments) {
        try {
            // The lookup belongs to the instrumented caller class, so the LibrarySupport method
            // must be accessible from that class. Its type is (String, String, Object[])Object.
            MethodHandle resolveAndInvoke = aLookup.findStatic(LibrarySupport.class,
                    "resolveAndInvokeFunctionViaReflectionWithException", MethodType.methodType(Object.class,
                            String.class, String.class, Object[].class));

            // Binds the two static arguments, library name and decorated name, as the leading
            // parameters, leaving (Object[])Object.
            MethodHandle resolveWithInjectedLibraryInfo = insertArguments(resolveAndInvoke, 0, aArguments[0],
                    aArguments[1]);

            // The varargs collector lets the following asType gather however many call-site
            // arguments there are into that trailing array.
            MethodHandle collector = resolveWithInjectedLibraryInfo.asVarargsCollector(Object[].class);

            // asType adapts to the call site's type by boxing primitive arguments and casting or
            // unboxing the Object result. A site typed (II)I, for example, boxes both ints into
            // the array and unboxes the returned Integer.
            MethodHandle target = collector.asType(aMethodType);

            // A ConstantCallSite is linked once, and its target never changes for the life of that
            // instruction.
            return new ConstantCallSite(target);
        } catch (Exception e) {
            // The JVM reports an exception thrown from a bootstrap method as a
            // BootstrapMethodError at the invokedynamic instruction.
            throw new RuntimeException("problem when linking function", e);
        }
    }

    public static java.lang.invoke.CallSite linkPutStaticFieldSamePackage(Lookup aLookup, String aName, MethodType aMethodType,
            Object... aArguments) {
        try {
            // The target name is the enum constant's name plus SamePackage, so LibrarySupport
            // needs a static method of exactly that name taking (String, String, Object) and
            // returning void.
            MethodHandle putter = aLookup.findStatic(LibrarySupport.class,
                    LibrarySupport.LibraryRuntimeMethod.setLibraryStaticField.name() + "SamePackage", MethodType.methodType(void.class,
                            String.class, String.class, Object.class));

            // Binds the owner's internal name and the field name, leaving (Object)V. asType then
            // boxes a primitive value, so a site typed (I)V passes an Integer.
            MethodHandle putterWithConstants = insertArguments(putter, 0, aArguments[0], aArguments[1]);

            MethodHandle target = putterWithConstants.asType(aMethodType);

            return new ConstantCallSite(target);
        } catch (Exception e) {
            throw new RuntimeException("problem when linking PUT static field", e);
        }
    }
    
    public static java.lang.invoke.CallSite linkPutStaticFieldDiffPackage(Lookup aLookup, String aName, MethodType aMethodType,
            Object... aArguments) {
        try {
            // Links the same way as the same-package variant but resolves the DiffPackage method,
            // which is chosen when the instrumented class is not directly in the generated
            // package.
            MethodHandle putter = aLookup.findStatic(LibrarySupport.class,
                    LibrarySupport.LibraryRuntimeMethod.setLibraryStaticField.name() + "DiffPackage", MethodType.methodType(void.class,
                            String.class, String.class, Object.class));

            MethodHandle putterWithConstants = insertArguments(putter, 0, aArguments[0], aArguments[1]);

            MethodHandle target = putterWithConstants.asType(aMethodType);

            return new ConstantCallSite(target);
        } catch (Exception e) {
            throw new RuntimeException("problem when linking PUT static field", e);
        }
    }
    
    public static java.lang.invoke.CallSite linkGetStaticFieldSamePackage(Lookup aLookup, String aName, MethodType aMethodType,
            Object... aArguments) {
        try {
            // Resolves the SamePackage getter, which takes owner and field name and returns
            // Object.
            MethodHandle getter = aLookup.findStatic(LibrarySupport.class,
                    LibrarySupport.LibraryRuntimeMethod.getLibraryStaticField.name() + "SamePackage", MethodType.methodType(Object.class, String.class,
                            String.class));

            MethodHandle getterWithConstants = insertArguments(getter, 0, aArguments[0], aArguments[1]);

            MethodHandle target = getterWithConstants.asType(aMethodType);

            return new ConstantCallSite(target);
        } catch (Exception e) {
            throw new RuntimeException("problem when linking GET static field", e);
        }
    }
    
    public static java.lang.invoke.CallSite linkGetStaticFieldDiffPackage(Lookup aLookup, String aName, MethodType aMethodType,
            Object... aArguments) {
        try {
            // Resolves the DiffPackage getter; apart from that, linking follows the same-package
            // variant.
            MethodHandle getter = aLookup.findStatic(LibrarySupport.class,
                    LibrarySupport.LibraryRuntimeMethod.getLibraryStaticField.name() + "DiffPackage", MethodType.methodType(Object.class, String.class,
                            String.class));

            MethodHandle getterWithConstants = insertArguments(getter, 0, aArguments[0], aArguments[1]);

            MethodHandle target = getterWithConstants.asType(aMethodType);

            return new ConstantCallSite(target);
        } catch (Exception e) {
            throw new RuntimeException("problem when linking GET static field", e);
        }
    }

    // ///////////////////////////////
    //
    // PUBLIC SETTERS
    //
    // ////////////////////////////////

    @Override
    public void setManager(IdyManager aManager) {
        // IdyManagerImpl.initialize calls this for every registered handler, before the field
        // filter and samePackage check query the current class name.
        mManager = aManager;
    }

    @Override
    public IdyManager getManager() {
        return mManager;
    }
}
