package com.lanritec.platform.executionengine.invokedynamic;

import com.lanritec.objectweb.asm.MethodVisitor;

/**
 * Rewrites one kind of method or field instruction; returns true when it wrote the replacement.
 */
public interface IdyInstrumentationHandler {
    boolean attemptMethodInstrumentation(MethodVisitor aMv, int aOpcode, String aOwner, String aName, String aDesc);

    boolean attemptFieldInstrumentation(MethodVisitor aMv, int aOpcode, String aOwner, String aName, String aDesc);

    void setManager(IdyManager aManager);

    IdyManager getManager();
}
