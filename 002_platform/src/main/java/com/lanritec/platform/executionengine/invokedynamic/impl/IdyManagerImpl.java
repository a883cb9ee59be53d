/*
 * Instruments class bytecode by passing it through an ASM reader, a class visitor supplied by the
 * config, and a writer. While one class is being processed, its name is held in a thread-local, so
 * handlers shared between threads can ask which class they are rewriting. initialize must run
 * first, so that each handler receives this manager through setManager.
 */
package com.lanritec.platform.executionengine.invokedynamic.impl;

import com.lanritec.objectweb.asm.ClassReader;
import com.lanritec.objectweb.asm.ClassVisitor;
import com.lanritec.objectweb.asm.ClassWriter;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.executionengine.invokedynamic.IdyConfig;
import com.lanritec.platform.executionengine.invokedynamic.IdyInstrumentationContext;
import com.lanritec.platform.executionengine.invokedynamic.IdyInstrumentationHandler;
import com.lanritec.platform.executionengine.invokedynamic.IdyManager;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;

import java.util.Collection;

public class IdyManagerImpl implements IdyManager {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(IdyManagerImpl.class);

    // ////////////////
    //
    // FIELDS
    //
    // ////////////////

    private final IdyConfig mConfig;
    /**
     * Copied into an array at construction, so later changes to the passed collection are not
     * seen; getInstrumentationHandlers returns this array itself.
     */
    private final IdyInstrumentationHandler[] mDescriptorHandlers;
    /**
     * Holds one value per thread, so concurrent instrument calls each see their own class name. It
     * is null outside instrument.
     */
    private ThreadLocal<String> mCurrentClassName;

    // ////////////////
    //
    // CONSTRUCTION
    //
    // ////////////////

    public IdyManagerImpl(IdyConfig aConfig, Collection<IdyInstrumentationHandler> aDescriptorHandlers) {
        mCurrentClassName = new ThreadLocal<String>();
        mDescriptorHandlers = aDescriptorHandlers.toArray(new IdyInstrumentationHandler[aDescriptorHandlers.size()]);
        mConfig = aConfig;
    }

    // ////////////////
    //
    // INTERFACE METHODS
    //
    // ////////////////

    @Override
    public void initialize() {
        for (int iii = 0; iii < mDescriptorHandlers.length; iii++) {
            mDescriptorHandlers[iii].setManager(this);
        }
    }

    public byte[] instrument(byte[] aClassBytecode, String aClassName) {

        // A null class name skips instrumentation entirely and returns the input bytes as given.
        byte[] result = aClassBytecode;
        // set the classname for the thread so that the linkhandlers can perform queries
        if (aClassName != null) {
            try {
                mCurrentClassName.set(aClassName);
                // instrument!!!
                ClassReader cr = mConfig.newClassReader(aClassBytecode);
                // COMPUTE_MAXS and COMPUTE_FRAMES make ASM recompute max stack, max locals and
                // stack map frames. This keeps the output consistent after handlers swap
                // instructions and insert casts.
                ClassWriter cw = mConfig.newClassWriter(cr, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);

                // manipulate our own class
                IdyInstrumentationContext instrumentationContext = new IdyInstrumentationContextImpl(this);
                ClassVisitor cv = mConfig.newInvokeDynamicClassVisitor(instrumentationContext, cw);

                // With flags 0, the reader passes the whole class to the visitor, including debug
                // information and existing frames.
                cr.accept(cv, 0);
                result = cw.toByteArray();
            } catch (Exception e) {
                // on failure the original bytecode is returned unchanged
                oLog.warn(e, "Instrumentation failed for class %s", aClassName);
            } finally {
                // Clearing in finally ensures a later call on this thread cannot see the previous
                // class name, even after a failure.
                mCurrentClassName.set(null);
            }
        }

        return result;
    }

    public IdyInstrumentationHandler[] getInstrumentationHandlers() {
        return mDescriptorHandlers;
    }

    @Override
    public void noteChange(VirtualRuleKey aKey) {

    }

    @Override
    public String getCurrentClassName() {
        return mCurrentClassName.get();
    }

}
