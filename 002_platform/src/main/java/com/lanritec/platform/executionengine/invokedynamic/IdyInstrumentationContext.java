package com.lanritec.platform.executionengine.invokedynamic;

/**
 * What the instrumenting class visitor of one class works with.
 */
public interface IdyInstrumentationContext {
    IdyInstrumentationHandler[] getInstrumentationHandlers();
}
