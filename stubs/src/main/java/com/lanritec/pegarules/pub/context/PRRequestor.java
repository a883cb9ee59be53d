// Stand-in for the engine's requestor.
package com.lanritec.pegarules.pub.context;

import com.lanritec.pegarules.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;

public interface PRRequestor {
    /** The kinds of requestor. */
    enum RequestorType { BROWSER, BATCH, APP, PORTAL }

    DeclarativePageDefinition getDataPageDefinition(String aName, IPRThread aThread);

    /** The node of the requestor: the node singleton (its run state is the node's own). */
    default PRNode getNode() {
        return com.lanritec.pegarules.common.PREngineProvider.getNode();
    }

    /** The requestor's page: a batch requestor of the stand-in runs for no operator, so it names none. */
    default com.lanritec.pegarules.pub.clipboard.ClipboardPage getRequestorPage() {
        return ThreadContainer.get().createPage("Code-Pega-Requestor", "");
    }
    /** The requestor's id. */
    String getId();

    /** Runs the activity of the class in the background on one of the requestor's batch threads. */
    void queueBatchActivity(String aClassName, String aActivityName, com.lanritec.pegarules.pub.runtime.ParameterPage aParameters);

    void queueBatchActivity(String aClassName, String aActivityName, com.lanritec.pegarules.pub.runtime.ParameterPage aParameters, String aAccessGroup);

    /** Waits until every batch activity this requestor queued has ended. */
    void waitOnAllBatchActivities();

    /** Whether the database's byte governor (the limit on the bytes read) is off for this requestor. */
    void setIgnoreDBByteGovernor(boolean aIgnore);
}
