/*
 * Handles Hazelcast partition-loss events by logging a warning with the event source, the
 * partition id and a node count, and then raising an alert built by the injected ClusterAlertEvent
 * from the same event.
 */
package com.lanritec.platform.cluster.internal.util;

import com.hazelcast.partition.PartitionLostEvent;
import com.hazelcast.partition.PartitionLostListener;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.cluster.internal.ClusterAlertEvent;

public class HazelcastPartitionLostListener implements PartitionLostListener {

    private static final String VERSION = ModuleVersion.register("$Id: HazelcastPartitionLostListener.java $");

    private final static LogHelper oLog = new LogHelper("DistributedDiagnostics");

    private final ClusterAlertEvent clusterAlertEvent;

    public HazelcastPartitionLostListener(ClusterAlertEvent alertEvent){
        clusterAlertEvent = alertEvent;
    }

    @Override
    public void partitionLost(final PartitionLostEvent partitionLostEvent) {
        // The count printed is getLostBackupCount() plus one; for example, a lost backup count of
        // 2 is reported as 3 node(s).
        oLog.warn("Node %s indicated that partition %d was lost on %d node(s). ", new Object[]{partitionLostEvent.getEventSource().toString(), partitionLostEvent.getPartitionId(), (partitionLostEvent.getLostBackupCount() + 1)});
        // The alert is raised after the warning and is built from the same event object.
        oLog.alert(clusterAlertEvent.PEGA0090(partitionLostEvent));
    }

}
