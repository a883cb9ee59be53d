// Stand-in for the engine's internal API of a thread.
package com.lanritec.pegarules.priv;

import com.lanritec.pegarules.exec.external.declare.infengine.pages.DeclarativePageUtils;
import com.lanritec.pegarules.priv.database.IChangeLog;
import com.lanritec.pegarules.priv.util.MultiTenantUtils;
import com.lanritec.pegarules.priv.util.RecordGenerationUtils;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRRequestor;
import com.lanritec.pegarules.pub.context.PRStackFrame;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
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

    /** Applies the model (data transform) of the page's class to the page. */
    void applyModel(ClipboardPage aPage, ParameterPage aParameters, String aModelName);

    /** Applies the model of the named class to the page. */
    void applyModel(ClipboardPage aPage, String aClassName, ParameterPage aParameters, String aModelName);

    /** Runs the activity that the keys name (pyActivityName) on the primary page. */
    void doActivity(StringMap aKeys, ClipboardPage aPrimary, ParameterPage aParameters);

    /** Runs the automation that the keys name; its output parameters are returned. */
    ParameterPage doAutomation(StringMap aKeys, ParameterPage aParameters);

    Database getDatabase();

    com.lanritec.pegarules.pub.runtime.UIEngine getUIEngine();

    com.lanritec.pegarules.pub.crypto.PRCrypto getPRCrypto();

    /** The page of the current step, the activity's primary page and its parameters (null outside an activity). */
    ClipboardPage getStepPage();

    ClipboardPage getPrimaryPage();

    ParameterPage getParameterPage();

    /** The text of the rule message of the key (a Rule-Message record), else the key itself. */
    String getRuleMessage(String aMessageKey);

    /** Writes an event to the tracer. */
    void logTraceEvent(String aEventType, String aEventName, String aInsKey, String aRuleSet, String aMessage, String aStatus,
            boolean aForce, ClipboardPage aPrimaryPage, ParameterPage aParameters, Object aExtra);

    com.lanritec.pegarules.pub.context.ProcessingStatus getStepStatus();

    IChangeLog getMetaDataLogger();

    MultiTenantUtils getMultiTenantUtils();

    RecordGenerationUtils getRecordGenerationUtils();

    PRRequestor getRequestor();

    PRThread getThread();

    /** Whether the node runs in the vendor's cloud (the setting node/cloud). */
    boolean isPegaCloud();

    /** Calls the function of the library. */
    Object invokeLibraryRuntime(String aLibrary, String aFunction, Object[] aArguments);

    /** Calls the function of the library and ruleset that the signature names. */
    Object resolveMethodCall(String aSignature, String aFunction, String aRuleSet, String aLibrary, Object[] aArguments);
}
