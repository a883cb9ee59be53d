/*
 * Handles model change requests in three steps: reject changes the settings forbid, drop changes
 * that an earlier publication of the same application already covers, then publish the
 * application's data model through PublishFlowLogic. The debounce step keeps state shared across
 * calls in two volatile fields: the clock time when the last publication began and the application
 * name it was for. Publication failures are only logged, never thrown, so handle returns normally
 * in every outcome except an exception from a collaborator.
 */
package com.lanritec.platform.indexer.internal.publication.processing;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI.ApplicationData;
import com.lanritec.pegarules.priv.datamodeling.PublicationResult;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.infrastructure.processing.RequestHandler;
import com.lanritec.platform.indexer.internal.publication.PublicationConstants;
import com.lanritec.platform.indexer.internal.publication.controller.PublishFlowLogic;
import com.lanritec.platform.indexer.publication.flow.FlowDefinition;
import com.lanritec.platform.indexer.publication.flow.FlowType;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.indexer.BulkIndexer;

import java.time.Clock;
import java.util.Objects;

import javax.inject.Inject;

public class ModelChangeRequestHandler implements RequestHandler<ModelChangeRequest> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(ModelChangeRequestHandler.class);

    private final PublishFlowLogic publishFlowLogic;
    private final IndexerSettings settings;
    private final Clock clock;

    /**
     * Clock time in milliseconds at which the last accepted publication began; it starts at 0, so
     * the first request is never debounced unless its timestamp is negative.
     */
    private volatile long lastPublicationStartupTimeMillis;
    /**
     * Application name of the last accepted publication; compared with the incoming request's
     * application name during debouncing.
     */
    private volatile String lastPublicationRequestInfo = "";

    @Inject
    public ModelChangeRequestHandler(final PublishFlowLogic publishFlowLogic,
                                     final IndexerSettings settings,
                                     final @Indexing Clock clock) {
        this.publishFlowLogic = Objects.requireNonNull(publishFlowLogic);
        this.settings = Objects.requireNonNull(settings);
        this.clock = Objects.requireNonNull(clock);
    }

    @Override
    public Class<ModelChangeRequest> getRequestType() {
        return ModelChangeRequest.class;
    }

    @Override
    public void handle(ModelChangeRequest request, BulkIndexer bulkIndexer) {
        // Logging arrival before any filtering records every request, including ones later
        // discarded.
        request.logArrival(oLog);

        // A rejected request returns before debounce runs, so it leaves the last-publication state
        // unchanged.
        if (!isModelChangeAllowed(request)) {
            oLog.warn("[Indexer][Track '%s'] Model change '%s' discarded: automatic data model updates disabled in DSS, or ruleset '%s' is on the ignored ruleset list.",
                    request.getTrackingId(), request.getChangeId(), request.getRuleset());
            return;
        }

        if (debounce(request)) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("[Indexer][Track '%s'] Model change '%s' ignored - already included by the previous publication.",
                        request.getTrackingId(), request.getChangeId());
            }
            return;
        }

        // Reached only after debounce has recorded this request as the latest publication start.
        publishApplication(request.getApplication(), request);
    }

    /**
     * Lets tests seed the debounce time without waiting on the clock.
     */
    @VisibleForTesting
    void setLastPublicationStartupTimeMillis(long newTimestamp) {
        this.lastPublicationStartupTimeMillis = newTimestamp;
    }

    @VisibleForTesting
    void setLastPublicationRequestInfo(String newInfo) {
        this.lastPublicationRequestInfo = newInfo;
    }

    private void publishApplication(ApplicationData applicationData, ModelChangeRequest request) {
        // The flow key combines the request's storage type with a flow name chosen from the
        // application name.
        String flowKey = FlowDefinition.key(request.getExternalStorageType(), resolveFlowName(request));

        if (oLog.isDebugEnabled()) {
            oLog.debug("[Indexer][Track '%s'] Application '%s' will be published using flow '%s'",
                    request.getTrackingId(), applicationData.toString(), flowKey);
        }

        // Publishes a one-element list holding only this application.
        PublicationResult result = publishFlowLogic.publishUnpublishModel(flowKey,
                ImmutableList.of(applicationData), FlowType.PUBLISH_DATA_MODEL);

        if (result.isSuccessful()) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("[Indexer][Track '%s'] The data model has been successfully published for '%s'",
                        request.getTrackingId(), applicationData.toString());
            }
        } else if (oLog.isWarnEnabled()) {
            logFailedPublication(request, result);
        }
    }

    private void logFailedPublication(ModelChangeRequest request, PublicationResult result) {
        oLog.warn("[Indexer][Track '%s'] The data model publish change triggered by '%s' failed due to the following issues: %s",
                request.getTrackingId(),
                request.getChangeId(),
                Joiner.on(", ").join(result.getIssues()));
    }

    private String resolveFlowName(ModelChangeRequest request) {
        // Returns "Application" when the request's application name equals the APPLICATIONS
        // constant's name, and "Platform" for any other application.
        return PublicationConstants.APPLICATIONS.getName().equals(request.getApplication().getName()) ?
                "Application" :
                "Platform";
    }

    private boolean isModelChangeAllowed(ModelChangeRequest request) {
        if (settings.isModelAutomaticUpdateEnabled()) {
            // With automatic updates on, a request without a ruleset is always allowed; one with
            // ruleset "R" is allowed unless "R" is in the ignored list; with updates off every
            // request is refused.
            return null == request.getRuleset() || !settings.getModelIgnoredRulesets().contains(request.getRuleset());
        } else {
            return false;
        }
    }

    private boolean debounce(ModelChangeRequest request) {
        String requestInfo = request.getApplication().getName();
        // Example: the last publication for "App" started at 1000; a request for "App" stamped 900
        // is skipped, while one stamped 1200, or one for another application, proceeds.
        boolean debounce = request.getTimestamp() < lastPublicationStartupTimeMillis &&
                requestInfo.equals(lastPublicationRequestInfo);

        if (!debounce) {
            // Records the current clock time rather than the request's timestamp, so any later
            // request stamped before this publication began counts as already covered.
            lastPublicationStartupTimeMillis = clock.millis();
            lastPublicationRequestInfo = requestInfo;
        }

        return debounce;
    }

}
