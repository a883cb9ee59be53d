/*
 * Runs a data model publication flow for a named storage and turns its outcome into a
 * PublicationResult with user-facing messages. The constructor indexes the injected flow
 * definitions by their string form. runPublication looks up the definition for the requested
 * storage and hands it to FlowRunner with the applications and flow type. It then replaces the
 * returned issue codes with messages. Database, model-building and any other exceptions raised
 * during the flow are logged with the flow type and storage prefix, then turned into failure
 * results instead of being thrown.
 */
package com.lanritec.platform.indexer.internal.publication.controller;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.pegarules.priv.datamodeling.PublicationResult;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.internal.infrastructure.toolset.Mappers;
import com.lanritec.platform.indexer.internal.publication.error.PublicationErrorCodes;
import com.lanritec.platform.indexer.internal.publication.flow.FlowRunner;
import com.lanritec.platform.indexer.publication.error.ModelBuildingException;
import com.lanritec.platform.indexer.publication.flow.FlowDefinition;
import com.lanritec.platform.indexer.publication.flow.FlowType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class PublishFlowLauncher {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(PublishFlowLauncher.class);

    /**
     * Flow definitions keyed by FlowDefinition.toString(). selectFlowDefinition looks the storage
     * argument up here, so that argument must equal a definition's string form exactly.
     */
    private final Map<String, FlowDefinition> storageFlows;

    private final FlowRunner flowRunner;

    @Inject
    public PublishFlowLauncher(final Set<FlowDefinition> storageFlows, final FlowRunner flowRunner) {
        // The lambda supplies the exception used when two injected definitions produce the same
        // key, and names that key in its message.
        this.storageFlows = Mappers.map(
                storageFlows,
                FlowDefinition::toString,
                key -> new IllegalArgumentException(
                        "Duplicate flow definition identifier: '" + key + "' bound to Guice."
                )
        );

        this.flowRunner = flowRunner;
    }

    PublicationResult runPublication(final String storage, final List<DataModelPublicationAPI.ApplicationData> applications,
                                     final FlowType flowType) {
        // This runs before the try block, so an unknown storage reaches the caller as
        // IllegalArgumentException rather than becoming a failure result.
        final FlowDefinition definition = selectFlowDefinition(storage);

        PublicationResult result;
        try {
            final PublicationResult published = flowRunner.executeModelFlow(definition, applications, flowType);
            // Issue translation is inside the try, so an exception thrown while mapping codes is
            // also caught by the generic branch below.
            result = transposeResults(published);
        } catch (final DatabaseException databaseException) {
            // Each branch logs the exception with the same template and changes only the third
            // argument, which names the failure category ('database' here).
            oLog.error(
                    databaseException,
                    "[Model publication] The flow '%s' for storage '%s' failed due to a '%s' error",
                    new Object[]{
                            flowType,
                            definition.getStorage().getPrefix(),
                            "database"
                    }
            );

            result = PublicationResult.failure("There was an issue reading/updating data from the database.");
        } catch (final ModelBuildingException modelBuilding) {
            oLog.error(
                    modelBuilding,
                    "[Model publication] The flow '%s' for storage '%s' failed due to a '%s' error",
                    new Object[]{
                            flowType,
                            definition.getStorage().getPrefix(),
                            "class structure"
                    }
            );

            result = PublicationResult.failure(
                    "Failed to build the data model. Check your class definitions and database structure." +
                            " The detailed information can be found in logs."
            );
        } catch (final Exception everythingElse) {
            // Reached for any exception not matched by the two earlier catches. The returned
            // message gives no detail, so the cause is recorded only in this log entry.
            oLog.error(
                    everythingElse,
                    "[Model publication] The flow '%s' for storage '%s' failed due to a '%s' error",
                    new Object[]{
                            flowType,
                            definition.getStorage().getPrefix(),
                            "runtime"
                    }
            );

            result = PublicationResult.failure(
                    "Unknown issue, try publishing again. If the issue persists, contact your system administrator."
            );
        }

        return result;
    }

    private FlowDefinition selectFlowDefinition(final String storageType) {
        final FlowDefinition definition = storageFlows.get(storageType);
        if (null == definition) {
            throw new IllegalArgumentException("No data model publication flow defined for the storage '" + storageType + "'");
        }
        return definition;
    }

    // Maps issue codes to user-facing messages, falling back to a generic one for unknown codes.
    private PublicationResult transposeResults(final PublicationResult result) {
        // Example: issues [c1, c2], where only c1 is a key in ERRORS, give two messages in the
        // same order: the mapped text for c1 and the generic fallback for c2. An empty issue list
        // gives an empty message list.
        return PublicationResult.resultOf(
                result.getIssues()
                        .stream()
                        .map(code ->
                                PublicationErrorCodes.ERRORS.getOrDefault(code, "Internal error during data model publication. Please check the logs.")
                        ).collect(Collectors.toList())
        );
    }
}
