// Stand-in for the engine's authentication of a requestor: the user it runs as and whether it has
// timed out.
package com.lanritec.pegarules.session.external.mgmt.authentication;

public interface IAuthentication {
    String getUserName();

    boolean hasTimedOut();

    /** Marks the requestor's user as authenticated (a borrowed batch requestor). */
    void setUserAuthenticated(boolean aAuthenticated);

    /** Whether it has timed out; the flag asks to record the check (the stand-in records nothing). */
    default boolean isTimedOut(boolean aRecord) {
        return hasTimedOut();
    }
}
