/*
 * Creates a fresh RecordProcessorDatabase for each change, stamped with the node id Guice injects
 * under the name CurrentNodeId. Add and activate then record sessions against this node.
 */
package com.lanritec.platform.presence.datastore.database;

import com.google.inject.Inject;
import com.lanritec.platform.presence.PresencePreProcessInfo;
import com.lanritec.platform.presence.RecordProcessorFactory;

import javax.inject.Named;

/**
 * Makes the processor of a session change, for sessions of this node.
 */
public class RecordProcessorFactoryDatabase implements RecordProcessorFactory {
    private final String mNodeId;

    @Inject
    public RecordProcessorFactoryDatabase(@Named("CurrentNodeId") String aNodeId) {
        mNodeId = aNodeId;
    }

    /**
     * Returns a new instance per call, because the processor keeps the old and new state between
     * process and postProcess.
     */
    public RecordProcessorDatabase create(Type aType, PresencePreProcessInfo aPreProcessInfo) {
        return new RecordProcessorDatabase(aType, aPreProcessInfo, mNodeId);
    }
}
