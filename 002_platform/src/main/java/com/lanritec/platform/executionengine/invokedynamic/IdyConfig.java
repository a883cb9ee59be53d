/*
 * Builds the ASM pieces for rewriting one class: a reader over its bytes, a writer seeded from
 * that reader, and a class visitor placed between them. The visitor wraps every method's visitor
 * so that each static call and each field instruction is first offered to the context's handlers,
 * in array order. The first handler that returns true has already emitted a replacement and the
 * original is dropped; otherwise the instruction passes downstream unchanged.
 */
package com.lanritec.platform.executionengine.invokedynamic;

import com.lanritec.objectweb.asm.ClassReader;
import com.lanritec.objectweb.asm.ClassVisitor;
import com.lanritec.objectweb.asm.ClassWriter;
import com.lanritec.objectweb.asm.MethodVisitor;
import com.lanritec.objectweb.asm.Opcodes;

/**
 * Makes the ASM reader, writer and the class visitor that offers each method and field
 * instruction to the handlers; an instruction that no handler rewrites is kept.
 */
public class IdyConfig {

    public ClassReader newClassReader(byte[] aClassBytecode) {
        return new ClassReader(aClassBytecode);
    }

    public ClassWriter newClassWriter(ClassReader aReader, int aFlags) {
        return new ClassWriter(aReader, aFlags);
    }

    public ClassVisitor newInvokeDynamicClassVisitor(IdyInstrumentationContext aContext, ClassVisitor aNext) {
        // The handlers are fetched once, when the visitor is made, and shared by every method of
        // the class.
        IdyInstrumentationHandler[] handlers = aContext.getInstrumentationHandlers();
        return new ClassVisitor(Opcodes.ASM9, aNext) {
            @Override
            public MethodVisitor visitMethod(int aAccess, String aName, String aDesc, String aSignature, String[] aExceptions) {
                // Handlers write into this downstream visitor, not into the wrapper, so a
                // replacement they emit is never offered to the handlers again.
                MethodVisitor next = super.visitMethod(aAccess, aName, aDesc, aSignature, aExceptions);
                return new MethodVisitor(Opcodes.ASM9, next) {
                    @Override
                    public void visitMethodInsn(int aOpcode, String aOwner, String aMethodName, String aMethodDesc, boolean aInterface) {
                        for (IdyInstrumentationHandler handler : handlers) {
                            // Only INVOKESTATIC is offered; any other call opcode skips every
                            // handler and reaches super unchanged.
                            if (aOpcode == Opcodes.INVOKESTATIC
                                    && handler.attemptMethodInstrumentation(next, aOpcode, aOwner, aMethodName, aMethodDesc)) {
                                return;
                            }
                        }
                        super.visitMethodInsn(aOpcode, aOwner, aMethodName, aMethodDesc, aInterface);
                    }

                    @Override
                    public void visitFieldInsn(int aOpcode, String aOwner, String aFieldName, String aFieldDesc) {
                        for (IdyInstrumentationHandler handler : handlers) {
                            // Field instructions of every opcode are offered, unlike method calls.
                            if (handler.attemptFieldInstrumentation(next, aOpcode, aOwner, aFieldName, aFieldDesc)) {
                                return;
                            }
                        }
                        super.visitFieldInsn(aOpcode, aOwner, aFieldName, aFieldDesc);
                    }
                };
            }
        };
    }
}
