package com.lanritec.platform.cluster.internal;

import com.hazelcast.partition.PartitionLostEvent;

/**
 * The alerts the cluster raises.
 */
public class ClusterAlertEvent {
    /** A partition of the distributed data was lost. */
    public String PEGA0090(PartitionLostEvent aEvent) {
        return String.format("PEGA0090: partition %d lost (%d backups lost), reported by %s", aEvent.getPartitionId(),
                aEvent.getLostBackupCount(), aEvent.getEventSource());
    }
}
