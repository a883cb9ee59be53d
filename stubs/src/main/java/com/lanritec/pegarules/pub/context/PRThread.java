// Stand-in for the engine's thread: its top-level pages, database and step status.
package com.lanritec.pegarules.pub.context;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.dictionary.Dictionary;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.pub.util.DateTimeUtils;

public interface PRThread {
    /** A new page of the class; a non-blank name makes it a top-level page of this thread. */
    ClipboardPage createPage(String aClassName, String aName);

    ClipboardPage findPage(String aName);

    ClipboardPage getPage(String aName, ParameterPage aParameters, boolean aCreateIfMissing);

    Database getDatabase();

    ProcessingStatus getStepStatus();

    PublicAPI getPublicAPI();

    Authorization getAuthorization();

    Dictionary getDictionary();

    /** The requestor the thread runs for. */
    PRRequestor getRequestor();

    /** The node's page: pxSystemName and pxSystemNodeID. */
    ClipboardPage getNodePage();

    /** The requestor's page: its operator's pxUserIdentifier and pxUserName (blank for a batch requestor). */
    ClipboardPage getRequestorPage();

    DateTimeUtils getDateTimeUtils();

    QueueManager getQueueManager();

    boolean getDisableAutoPopulate();

    void setDisableAutoPopulate(boolean aDisable);

    /** The page of the name (a data page is loaded when it is not there yet), or null. */
    ClipboardPage getPage(String aName);

    /** The dedicated queue processor of the name, whose messages are queued at the thread's commit. */
    DedicatedQueueProcessor getDedicatedQueueProcessor(String aName);

    /** The inference engine's switches of this thread. */
    com.lanritec.pegarules.exec.external.declare.infengine.InfEngUtils getInfEngUtils();
}
