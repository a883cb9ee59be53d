/*
 * Capability action that publishes the platform's default data model to the search service and
 * then starts batch indexing for a fixed set of entity classes. execute sends three kinds of
 * command through the IndexingController. First comes a publish command for the platform model,
 * then one for applications. Last comes a batch index command for each class in ENTITY_CLASS_NAMES
 * that the registry places in the SRS deployment group. The ExecutionResult is built only from the
 * issues of the platform-model command.
 */
package com.lanritec.platform.indexer.internal.publication.controller.capability;

import com.google.api.client.repackaged.com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.datamodeling.PublicationResult;
import com.lanritec.pegarules.priv.search.nextgen.CapabilityAction;
import com.lanritec.pegarules.priv.search.nextgen.ExecutionResult;
import com.lanritec.pegarules.priv.search.nextgen.SearchCapability;
import com.lanritec.platform.indexer.engine.controller.IndexingCommand;
import com.lanritec.platform.indexer.engine.controller.command.StartEntityBatchIndexCmd;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommand;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;
import com.lanritec.platform.indexer.internal.publication.PublicationConstants;
import com.lanritec.platform.indexer.internal.storage.srs.SRSConstants;
import com.lanritec.platform.indexer.publication.controller.PublishDataModelCommand;
import com.lanritec.platform.indexer.publication.flow.FlowDefinition;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

public class PublishDefaultDataModelAction implements CapabilityAction {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Classes passed to sendIndexingCommandForClass in list order. Each one is indexed only if the
     * registry holds an entity for it in the SRS deployment group.
     */
    private static final List<String> ENTITY_CLASS_NAMES = ImmutableList.of(
            "@AllRules",
            "@OtherDataInstances"
    );
    private static final LogHelper oLog = new LogHelper(PublishDefaultDataModelAction.class);
    private final EntityIndexingRegistry entityIndexingRegistry;
    private final IndexingController controller;

    @Inject
    public PublishDefaultDataModelAction(
            final IndexingController controller,
            @Named("CapabilityActionIndexingRegistry") final EntityIndexingRegistry entityIndexingRegistry
    ) {
        // The controller is checked here, so a missing controller fails at construction. The
        // registry is stored without a check.
        this.controller = Objects.requireNonNull(controller);
        this.entityIndexingRegistry = entityIndexingRegistry;
    }

    @Override
    public String getName() {
        return "Publish default platform data model to Search and Reporting Service";
    }

    @Override
    public String describeOnFailure() {
        // Recovery hint for a failure of this action. It names the activity and ruleset that
        // initialize the platform default data model.
        return "after resolving the issues, call 'pxResetSearchModel'" +
                " recovery activity in 'Pega-Landing-System-Search' to initialize the platform default data model";
    }

    @Override
    public SearchCapability getCapability() {
        return SearchCapability.SRS_PUBLISH_DEFAULT_DATA_MODEL;
    }

    @Override
    public ExecutionResult execute() {
        // The platform model is published first and its CommandResults are kept, because only
        // these feed the returned ExecutionResult.
        final CommandResults results = controller.sendCommand(
                new PublishDataModelCommand(
                        ExternalStorageServiceImpl.SEARCH_SERVICE,
                        FlowDefinition.key(ExternalStorageServiceImpl.SEARCH_SERVICE, "Platform"),
                        ImmutableList.of(PublicationConstants.PLATFORM_MODEL)
                )
        );

        // Publishes application models to the same storage. This command's results are not read,
        // so its issues do not appear in the returned outcome.
        controller.sendCommand(
                new PublishDataModelCommand(
                        ExternalStorageServiceImpl.SEARCH_SERVICE,
                        FlowDefinition.key(ExternalStorageServiceImpl.SEARCH_SERVICE, "Application"),
                        ImmutableList.of(PublicationConstants.APPLICATIONS)
                )
        );

        // Indexing is requested only after both publish commands have been sent. Each class is
        // resolved to a registry entity and wrapped in a StartEntityBatchIndexCmd.
        ENTITY_CLASS_NAMES.forEach(item -> sendIndexingCommandForClass(item, StartEntityBatchIndexCmd::new));

        // Converts the platform command's PublicationResult into an ExecutionResult that carries
        // the same issue list.
        return results.transform(PublicationResult.class, result -> ExecutionResult.resultOf(result.getIssues()));
    }

    private void sendIndexingCommandForClass(
            final String className,
            final Function<IndexableEntity,
                    IndexingCommand> commandCreator) {

        // A class name can map to several entities. Only those whose group is the SRS deployment
        // qualify, and if several qualify, findAny may return any of them.
        final Optional<IndexableEntity> entity = entityIndexingRegistry.findByClassName(className).stream()
                .filter(it -> SRSConstants.SRS_DEPLOYMENT.equals(it.getGroupName())).findAny();

        // A class that is unknown or outside the SRS group is logged as a forced warning and
        // skipped, so the remaining classes are still processed.
        if (!entity.isPresent()) {
            oLog.warnForced("[Indexer] Unable to execute command: class '%s' is not a part of the SRS data model",
                    new Object[]{className});
            return;
        }

        // The command built by commandCreator must also be a ControllerCommand; otherwise this
        // cast throws ClassCastException.
        controller.sendCommand((ControllerCommand) commandCreator.apply(entity.get()));
    }

}
