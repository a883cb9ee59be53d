// Stand-in for the engine's internal requestor: its id, its thread, its parameters and the
// authentication state it runs under.
package com.lanritec.pegarules.session.external.mgmt;

import com.lanritec.pegarules.pub.context.PRRequestor;
import com.lanritec.pegarules.session.external.mgmt.authentication.IAuthenticationState;

import java.util.Map;

public interface IPRRequestor extends PRRequestor {
    String getRequestorId();

    IPRThread getThread();

    /** The requestor's parameters, to read and change. */
    Map<String, String> getParameters();

    IAuthenticationState getAuthenticationState();

    void setAuthenticationState(IAuthenticationState aState);

    /** Ends the requestor: the session provider no longer knows it. */
    void destroy();
}
