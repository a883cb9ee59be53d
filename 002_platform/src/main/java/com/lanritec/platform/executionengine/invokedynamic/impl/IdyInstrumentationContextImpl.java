/*
 * Gives the class visitor the handlers of the manager it was made with, asking the manager for
 * them on each call rather than holding them itself.
 */
package com.lanritec.platform.executionengine.invokedynamic.impl;

import com.lanritec.platform.executionengine.invokedynamic.IdyInstrumentationContext;
import com.lanritec.platform.executionengine.invokedynamic.IdyInstrumentationHandler;

/**
 * The instrumentation context of one class: the manager's handlers.
 */
public class IdyInstrumentationContextImpl implements IdyInstrumentationContext {

    /**
     * Must be non-null, since getInstrumentationHandlers calls it without a check.
     */
    private final IdyManagerImpl mManager;

    public IdyInstrumentationContextImpl(IdyManagerImpl aManager) {
        mManager = aManager;
    }

    @Override
    public IdyInstrumentationHandler[] getInstrumentationHandlers() {
        return mManager.getInstrumentationHandlers();
    }
}
