package com.lanritec.platform.datastore.id.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;

import java.util.Optional;

/**
 * {@link IDGenerationDriftDetector} is an evaluator that adapts incoming information,
 * and that, where possible, logs detected ID generation drift using {@link IDGenerationLogger} object.
 */
@Singleton
public class IDGenerationDriftDetector {

    private static final String VERSION = ModuleVersion.register("$Id$");
    private static final LogHelper oLog = new LogHelper(IDGenerationDriftDetector.class);

    private IDGenerationLogger idGenerationLogger;
    private NodeIdProvider nodeIdProvider;

    /**
     * Constructor.
     *
     * @param idGenerationLogger The logger.
     * @param nodeIdProvider     Node ID provider.
     */
    @Inject
    public IDGenerationDriftDetector(IDGenerationLogger idGenerationLogger, NodeIdProvider nodeIdProvider) {
        this.idGenerationLogger = idGenerationLogger;
        this.nodeIdProvider = nodeIdProvider;
    }

    /**
     * Based on the several fields from {@code idGenerationInfo} ID drift can be detected.
     * If it is then it will be written to the database with the help of {@link IDGenerationLogger}
     *
     * @param idGenerationInfo The collected info.
     * @param aPrefix          The prefix.
     * @param batchSize        The batch size.
     */
    void validateIdAndLog(IDGenerationInfo idGenerationInfo, String aPrefix, long batchSize) {
        // Without a last reserved ID there is nothing to compare, so nothing is logged, not even a
        // warning.
        if (!idGenerationInfo.getLastReservedId().isPresent()) {
            return;
        }

        // If ID drift is detected then write it out to repository
        Optional<String> aggregatedField = idGenerationInfo.getAggregatedField();
        // A missing aggregated field is reported as a warning and no entry is written.
        if (!aggregatedField.isPresent()) {
            oLog.warn("ID Generation drift could not be determined, [%s] contains no data", "pzAggregatedField");
            return;
        }

        // Drift is detected when the last reserved value in the aggregated field differs from the
        // value derived from the service field.
        if (idGenerationInfo.getAggregatedFieldPyLastReservedField() != IDGenerationHelper.unObfuscate(idGenerationInfo.getAggregatedFieldPxServiceFiled())) {
            // The entry keeps the raw service field value, together with the prefix's instance key
            // and this node's ID.
            idGenerationLogger.log(
                            new IdGenerationLogDTO(idGenerationInfo.getTimeStamp(),
                                            batchSize, aPrefix,
                                            idGenerationInfo.getAggregatedFieldPyLastReservedField(),
                                            idGenerationInfo.getAggregatedFieldPxServiceFiled(),
                                            IDGenerationHelper.getInsKey(aPrefix),
                                            nodeIdProvider.getNodeId(),
                                            "ID drift detected"));
        }
    }
}
