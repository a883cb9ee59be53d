// Stand-in for the engine's internal API of a thread.
package com.lanritec.pegarules.priv;

import com.lanritec.pegarules.exec.external.declare.infengine.pages.DeclarativePageUtils;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRStackFrame;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.pub.util.StringMap;

public interface PegaAPI extends PublicAPI {
    boolean isBackwardChaining();

    DeclarativePageUtils getDeclarativePageUtils();

    /** Makes the page the primary page of a new frame on the thread's stack. */
    PRStackFrame pushStackFrame(StringMap aKeys, ClipboardPage aPrimaryPage, boolean aInheritParameters, boolean aTrace,
            PRStackFrame.Type aType, String aName);

    /** Removes the frame and those above it. */
    void popStackFrame(PRStackFrame aFrame, boolean aTrace);
}
