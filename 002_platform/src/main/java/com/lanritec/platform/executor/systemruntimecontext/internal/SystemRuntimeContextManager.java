package com.lanritec.platform.executor.systemruntimecontext.internal;

/**
 * The system runtime context: the applications that jobs run in when they use no access group of
 * their own.
 */
public interface SystemRuntimeContextManager {
    /** Makes the default system runtime context when there is none; true when it made it. */
    boolean createDefaultSRCIfNeeded();
}
