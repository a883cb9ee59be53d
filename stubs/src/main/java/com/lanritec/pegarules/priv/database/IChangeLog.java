// Stand-in for the engine's log of rule metadata changes.
package com.lanritec.pegarules.priv.database;

public interface IChangeLog {
    void logPropertyOptimization(String aClassName, String aPropertyName, String aTableClassName, String aSource);
}
