// Stand-in for the engine's executable (an activity run) with backward chaining.
package com.lanritec.pegarules.session.external.mgmt;

import com.lanritec.pegarules.priv.util.ServiceUtilsPriv;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.Database;

public interface IExecutable {
    String getStringValueForChaining(ClipboardProperty aProperty);

    PRThread getThread();

    /** The page the current step runs on, or null. */
    ClipboardPage getStepPage();

    ClipboardPage createPage(String aClassName, String aName);

    Database getDatabase();

    ServiceUtilsPriv getServiceUtilsPriv();

    /** Ends the executable pushed for work on the thread; the stand-in pushes no frame for it, so there is none to end. */
    default void pop() {
    }
}
