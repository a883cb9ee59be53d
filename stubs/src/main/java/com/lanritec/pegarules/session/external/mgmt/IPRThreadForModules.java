// Stand-in for the engine's thread as the modules see it: its requestor, thread page and authorization.
package com.lanritec.pegarules.session.external.mgmt;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.session.external.authorization.IAuthorization;

public interface IPRThreadForModules {
    Database getDatabase();

    PublicAPI getPublicAPI();

    ClipboardPage createPage(String aClassName, String aName);

    IPRRequestorForModules getRequestor();

    /** The thread's own page: pxCurrentApplication, pxCurrentAccessGroup, pzRunInSystemRuntimeContext. */
    ClipboardPage getThreadPage();

    IAuthorization getAuthorization();
}
