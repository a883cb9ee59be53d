// Stand-in for the engine's base class of subsystem providers.
package com.lanritec.pegarules.common;

public abstract class SubsystemProviderImpl {
    public abstract void initialize();
}
