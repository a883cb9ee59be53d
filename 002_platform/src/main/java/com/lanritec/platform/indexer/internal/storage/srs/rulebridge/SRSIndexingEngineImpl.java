/*
 * Carries indexing commands from the rules layer to the SRS indexing controller. Each batch, purge
 * and cancel request first resolves the SRS_DEPLOYMENT group through findIndexableGroup, which
 * reloads the data model once when the group is missing; if the group is still absent, the request
 * returns silently. Per-class requests then look up each class in EntityIndexingRegistry, keep
 * only an entity belonging to the SRS group, and send one controller command per class. Pausing
 * and starting incremental indexing go straight to the incremental queue manager.
 * tempAddIndexableEntity hands GroupIndexingRegistry a rebuilt SRS group with one extra entity.
 */
package com.lanritec.platform.indexer.internal.storage.srs.rulebridge;

import com.google.api.client.repackaged.com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.biindexing.IndexingCommandAPI;
import com.lanritec.platform.indexer.engine.controller.IndexingCommand;
import com.lanritec.platform.indexer.engine.controller.command.CancelAppBatchIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.CancelEntityBatchIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.PurgeEntityIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.StartEntityBatchIndexCmd;
import com.lanritec.platform.indexer.engine.facade.queue.QueueProcessorManager;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.management.DataModelReloader;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommand;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;
import com.lanritec.platform.indexer.internal.storage.srs.SRSConstants;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;
import com.lanritec.platform.search.dispatcher.Indexing;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

public class SRSIndexingEngineImpl implements IndexingCommandAPI {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOG = new LogHelper(SRSIndexingEngineImpl.class);

    private final IndexingController indexingController;
    private final EntityIndexingRegistry entityIndexingRegistry;
    private final DataModelReloader dataModelReloader;
    private final GroupIndexingRegistry groupIndexingRegistry;
    private final QueueProcessorManager incrementalQueueManager;

    @Inject
    public SRSIndexingEngineImpl(IndexingController indexingController, EntityIndexingRegistry entityIndexingRegistry,
                                 GroupIndexingRegistry groupIndexingRegistry, DataModelReloader dataModelReloader,
                                 @Indexing.Incremental QueueProcessorManager incrementalQueueManager) {
        this.indexingController = indexingController;
        this.entityIndexingRegistry = entityIndexingRegistry;
        this.groupIndexingRegistry = groupIndexingRegistry;
        this.dataModelReloader = dataModelReloader;
        this.incrementalQueueManager = incrementalQueueManager;
    }

    @Override
    public void startBatchIndexing(List<String> classNames) {
        // The group itself is not used here. The lookup only gates the action and triggers a
        // reload when the model is absent on this node.
        if (!findIndexableGroup("batch indexing").isPresent()) {
            return;
        }

        LOG.infoForced("[Indexer] Triggered batch indexing of classes '%s'", Joiner.on("', '").join(classNames));
        // Each class is handled on its own, so an unknown class produces a warning but does not
        // stop commands for the rest of the list.
        classNames.forEach(it -> sendCommandForClass(it, StartEntityBatchIndexCmd::new));
    }

    @Override
    public void purgeIndexedData(List<String> classNames) {
        if (!findIndexableGroup("purge").isPresent()) {
            return;
        }

        LOG.infoForced("[Indexer] Triggered purging of classes '%s'", Joiner.on("', '").join(classNames));
        classNames.forEach(it -> sendCommandForClass(it, PurgeEntityIndexCmd::new));
    }

    @Override
    public void cancelBatchIndexing() {
        // Unlike the per-class variant, this cancel needs the group value, because
        // CancelAppBatchIndexCmd is built from the group rather than from single entities.
        Optional<IndexableGroup> indexableGroup = findIndexableGroup("cancel");

        if (!indexableGroup.isPresent()) {
            return;
        }

        LOG.infoForced("[Indexer] Triggered cancelling of all ongoing reindex actions");
        indexingController.sendCommand(new CancelAppBatchIndexCmd(indexableGroup.get()));
    }

    @Override
    public void cancelBatchIndexing(List<String> classNames) {
        if (!findIndexableGroup("cancel").isPresent()) {
            return;
        }

        LOG.infoForced("[Indexer] Triggered cancelling reindex of classes '%s'", Joiner.on("', '").join(classNames));
        classNames.forEach(it -> sendCommandForClass(it, CancelEntityBatchIndexCmd::new));
    }

    @Override
    public void pauseIncrementalIndexing() {
        // Neither queue call checks for the SRS group. Both only address the queue registered
        // under SEARCH_SERVICE.
        LOG.infoForced("[Indexer] Incremental indexing queue processor for SRS paused");
        incrementalQueueManager.pauseQueue(ExternalStorageServiceImpl.SEARCH_SERVICE);
    }

    @Override
    public void startIncrementalIndexing() {
        LOG.infoForced("[Indexer] Incremental indexing queue processor for SRS started");
        incrementalQueueManager.startQueue(ExternalStorageServiceImpl.SEARCH_SERVICE);
    }

    @Override
    public void tempAddIndexableEntity(String className, BiMap<String, String> properties) {
        // When an SRS group is found, its entities other than className are copied into the
        // builder first. className is then added as an entity whose name and DB class are both
        // className and whose properties are the BiMap's keys; its values are not used. If no
        // group is found even after a reload, the built group holds only the new entity.
        IndexableGroup.Builder builder = new IndexableGroup.Builder("model-without-db-representation", SRSConstants.SRS_DEPLOYMENT);
        Optional<IndexableGroup> deployment = findIndexableGroup("development hack");
        deployment.ifPresent(found -> repackApplication(builder, deployment.get(), className));

        builder
                .entity(IndexableEntity.entity(className, className).properties(properties.keySet()))
                .storageService(ExternalStorageServiceImpl.SEARCH_SERVICE);
        // The single built group goes to the registry with the TEMPORARY_BI_COMMAND trigger.
        groupIndexingRegistry.updateGroupModels(ImmutableList.of(builder.build()), RegistryUpdateTrigger.TEMPORARY_BI_COMMAND);
    }

    /**
     * Looks up the group, and on a miss calls DataModelReloader.reload for SRS_DEPLOYMENT and
     * looks up once more. The forced warning is logged only when the second lookup also fails, and
     * actionName only labels the log lines. In that case callers get an empty Optional and return
     * without acting.
     */
    private Optional<IndexableGroup> findIndexableGroup(String actionName) {
        Optional<IndexableGroup> indexableGroup = groupIndexingRegistry.findIndexableGroupByKey(SRSConstants.SRS_DEPLOYMENT);

        if (!indexableGroup.isPresent()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[Indexer] Attempting to reload the data model '%s' before executing action '%s'", SRSConstants.SRS_DEPLOYMENT, actionName);
            }

            dataModelReloader.reload(SRSConstants.SRS_DEPLOYMENT);
            indexableGroup = groupIndexingRegistry.findIndexableGroupByKey(SRSConstants.SRS_DEPLOYMENT);

            if (!indexableGroup.isPresent()) {
                LOG.warnForced("[Indexer] Unable to perform action '%s': SRS data model not found on this node. This might be an indicator of inter-node " +
                        "communication issues or actual lack of any SRS data model in 'System-BI-PublishedDataModel' class. Workarounds: publishing the data " +
                        "model again (if 'PlatformDefaultRules' present in the mentioned class) or calling 'pxResetSearchModel' fallback activity (warning: " +
                        "erases all data on SRS)", actionName);
            }
        }

        return indexableGroup;
    }

    /**
     * Among the registry entries for the class, only one whose group name is SRS_DEPLOYMENT
     * qualifies, and findAny takes one if several match. The created command is cast to
     * ControllerCommand, so each commandCreator must return an object that is also a
     * ControllerCommand, or the cast throws ClassCastException.
     */
    private void sendCommandForClass(String className, Function<IndexableEntity, IndexingCommand> commandCreator) {
        Optional<IndexableEntity> entity = entityIndexingRegistry.findByClassName(className).stream()
                .filter(it -> SRSConstants.SRS_DEPLOYMENT.equals(it.getGroupName()))
                .findAny();

        if (!entity.isPresent()) {
            LOG.warnForced("[Indexer] Unable to execute UI command: class '%s' is not a part of the SRS data model", className);
            return;
        }

        indexingController.sendCommand((ControllerCommand) commandCreator.apply(entity.get()));
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void repackApplication(IndexableGroup.Builder builder, IndexableGroup indexableGroup, String skipEntityName) {
        indexableGroup.getEntities()
                .stream()
                .filter(e -> !skipEntityName.equals(e.getEntityName()))
                .forEach(e -> builder.entity(IndexableEntity.entity(e.getEntityName(),e.getDbClassName()).properties(e.getDirectStructure()
                        .getPropertyNames())));
    }
}
