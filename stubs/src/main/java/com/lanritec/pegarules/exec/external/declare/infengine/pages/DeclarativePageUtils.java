// Stand-in for the engine's data page utilities.
package com.lanritec.pegarules.exec.external.declare.infengine.pages;

public interface DeclarativePageUtils {
    /** Drops a loaded data page; true when it was removed. */
    boolean flushPage(String aName, DeclarativePageDefinition aDefinition);

    /** Drops every loaded instance of the data page. */
    default void deleteAllInstancesOfDeclarativePage(String aName) {
        flushPage(aName, null);
    }
}
