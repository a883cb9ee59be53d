// Stand-in for the engine's internal thread.
package com.lanritec.pegarules.session.external.mgmt;

import com.lanritec.pegarules.data.external.clipboard.ClipboardObject;
import com.lanritec.pegarules.pub.context.PRRequestor;
import com.lanritec.pegarules.pub.context.PRThread;

public interface IPRThread extends PRThread, ClipboardObject {
    PRRequestor getRequestor();

    /** Serves the interrupts that reached the thread: PRInterruptedException when the running Java thread is interrupted. */
    default void serviceInterrupts() {
        if (Thread.currentThread().isInterrupted()) {
            throw new com.lanritec.pegarules.pub.PRInterruptedException("The requestor's run was interrupted");
        }
    }

    void clearAuthorizedInputRefsForPage(String aName);

    /** The thread's execution context (its executable), or null before it has one. */
    IExecutable retrieveContext();

    void updateContext(IExecutable aExecutable);

    /** Notes that the thread is in use now. */
    void updateLastAccess();

    /** Turns off the declarative processing (declare expressions) of the thread's pages until it is restored. */
    void disableClipboardDeclarativeProcessing();

    void restoreClipboardDeclarativeProcessing();

    /** The thread's declarative context (the pending declarative work). */
    com.lanritec.pegarules.exec.external.declare.infengine.DeclarativeContext getDeclarativeContext();
}
