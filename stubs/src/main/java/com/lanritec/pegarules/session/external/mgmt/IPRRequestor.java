// Stand-in for the engine's internal requestor: its id, its thread, its parameters and the
// authentication state it runs under.
package com.lanritec.pegarules.session.external.mgmt;

import com.lanritec.pegarules.pub.context.PRRequestor;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.session.external.mgmt.authentication.IAuthenticationState;

import java.util.Map;

public interface IPRRequestor extends PRRequestor {
    String getRequestorId();

    IPRThread getThread();

    /** The requestor's parameters, to read and change. */
    Map<String, String> getParameters();

    IAuthenticationState getAuthenticationState();

    void setAuthenticationState(IAuthenticationState aState);

    /** The requestor's thread of the name (as getOrCreateThread(aName, false, false)). */
    PRThread getOrCreateThread(String aName);

    /** Makes the tenant of that name the requestor's. */
    void setTenantName(String aTenantName);

    /** Notes that the requestor is in use now. */
    void updateLastAccess();

    /** Ends the requestor: the session provider no longer knows it. */
    void destroy();

    /** The user the requestor is authenticated as. */
    com.lanritec.pegarules.session.external.mgmt.authentication.IAuthentication getAuthentication();

    com.lanritec.pegarules.exec.external.util.TenantIdentifier getTenantIdentifier();

    String getTenantIDHash();

    /** The requestor's own page (pxRequestor): pxUserIdentifier, pyUserName, HTTP headers. */
    com.lanritec.pegarules.pub.clipboard.ClipboardPage getRequestorPage();

    boolean isDestroyed();

    void setBrowserDisconnected(boolean aDisconnected);

    boolean isBrowserDisconnected();

    /** BROWSER, BATCH, ... */
    String getTypeName();

    /** The requestor's thread of the name, made when first asked for. */
    IPRThread getOrCreateThread(String aName, boolean aRetainAccessGroup, boolean aSkipInitialization);

    boolean isIgnoreDBByteGovernor();
}
