package com.lanritec.platform.executionengine.invokedynamic;

import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;

/**
 * Rewrites the bytecode of generated classes so that calls into rule utility libraries link
 * through invokedynamic.
 */
public interface IdyManager {
    /** Connects the instrumentation handlers to this manager; runs before instrument. */
    void initialize();

    /** The class rewritten, or the bytes unchanged when they cannot be instrumented. */
    byte[] instrument(byte[] aClassBytecode, String aClassName);

    void noteChange(VirtualRuleKey aKey);

    /** The name (with dots) of the class that the current thread instruments. */
    String getCurrentClassName();
}
