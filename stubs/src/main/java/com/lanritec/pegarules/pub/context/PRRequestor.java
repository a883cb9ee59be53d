// Stand-in for the engine's requestor.
package com.lanritec.pegarules.pub.context;

import com.lanritec.pegarules.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.context.PegaNode;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;

public interface PRRequestor {
    DeclarativePageDefinition getDataPageDefinition(String aName, IPRThread aThread);

    /** The node of the requestor: the node of the settings. */
    default PRNode getNode() {
        return new PegaNode(new SystemSettings());
    }

    /** The requestor's id. */
    String getId();
}
