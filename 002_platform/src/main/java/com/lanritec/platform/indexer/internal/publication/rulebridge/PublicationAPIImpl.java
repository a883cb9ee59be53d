/*
 * Routes data model publish and unpublish requests from the rule layer to the indexing controller.
 * The storage type prefix picks an external storage, and each command is keyed by a flow name on
 * that storage. Publishing separates the platform model from the application models and may send
 * up to two commands, one per group. It then merges the issues from whichever commands ran into
 * one PublicationResult. Unpublishing sends all given applications in one command and returns that
 * command's result as is.
 */
package com.lanritec.platform.indexer.internal.publication.rulebridge;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.pegarules.priv.datamodeling.PublicationResult;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;
import com.lanritec.platform.indexer.internal.publication.PublicationConstants;
import com.lanritec.platform.indexer.publication.controller.PublishDataModelCommand;
import com.lanritec.platform.indexer.publication.controller.UnpublishDataModelCommand;
import com.lanritec.platform.indexer.publication.flow.FlowDefinition;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

/**
 * @see DataModelPublicationAPI
 */
public class PublicationAPIImpl implements DataModelPublicationAPI {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Every command is sent through this controller, and each returned CommandResults is read back
     * as a PublicationResult.
     */
    private final IndexingController controller;

    @Inject
    public PublicationAPIImpl(IndexingController controller) {
        this.controller = controller;
    }

    @Override
    public PublicationResult publishModel(String storageType, List<ApplicationData> applications) {
        // For an input of [A, PLATFORM_MODEL, B], the application command gets [A, B] and a
        // separate platform command gets only PLATFORM_MODEL; if the input holds only the platform
        // model, this list is empty and no application command is sent.
        List<ApplicationData> actualApplications = withoutPlatformModel(applications);

        // Null marks a command that was not sent; mergedResults drops nulls, so a skipped group
        // adds no issues.
        CommandResults applicationResults = null;
        CommandResults platformResults = null;

        ExternalStorageService storage = ExternalStorageServiceImpl.fromPrefix(storageType);

        if (!actualApplications.isEmpty()) {
            applicationResults = controller.sendCommand(new PublishDataModelCommand(
                    storage,
                    FlowDefinition.key(storage, "Application"),
                    actualApplications
            ));
        }

        // The check runs on the original list, because the filtered one no longer has the platform
        // model; duplicates of it still yield one command with a single entry.
        if (containsPlatformModel(applications)) {
            platformResults = controller.sendCommand(new PublishDataModelCommand(
                    storage,
                    FlowDefinition.key(storage, "Platform"),
                    ImmutableList.of(PublicationConstants.PLATFORM_MODEL)
            ));
        }


        // With an empty input neither command runs, so the result carries an empty issue set.
        return mergedResults(applicationResults, platformResults);
    }

    @Override
    public PublicationResult unPublishModel(String storageType, List<ApplicationData> applications) {
        ExternalStorageService storage = ExternalStorageServiceImpl.fromPrefix(storageType);

        CommandResults results = controller.sendCommand(new UnpublishDataModelCommand(
                storage,
                FlowDefinition.key(storage, "Unpublish"),
                applications
        ));

        // Unlike publishing, the platform model is not split out here; it travels in the same
        // command as the applications.
        return results.fetchResult(PublicationResult.class);
    }

    /**
     * Removes every element equal to PLATFORM_MODEL, keeps the others in order, and returns a new
     * list so the caller's list is untouched.
     */
    private List<ApplicationData> withoutPlatformModel(List<ApplicationData> applications) {
        return applications
                .stream()
                .filter(application -> !application.equals(PublicationConstants.PLATFORM_MODEL))
                .collect(Collectors.toList());
    }

    private boolean containsPlatformModel(List<ApplicationData> applications) {
        return applications.contains(PublicationConstants.PLATFORM_MODEL);
    }

    /**
     * Concatenates the issues of both results and copies them into an ImmutableSet, which drops
     * equal duplicates in first-seen order; application issues [x, y] and platform issues [y] give
     * {x, y}.
     */
    private PublicationResult mergedResults(CommandResults applicationResults, CommandResults platformResults) {
        return PublicationResult.resultOf(
                ImmutableSet.copyOf(
                        Stream.of(applicationResults, platformResults)
                                .filter(Objects::nonNull)
                                .map(it -> it.<PublicationResult>fetchResult(PublicationResult.class).getIssues())
                                .reduce(new ArrayList<>(), (subtotal, element) -> {subtotal.addAll(element); return subtotal;})
                )
        );
    }
}
