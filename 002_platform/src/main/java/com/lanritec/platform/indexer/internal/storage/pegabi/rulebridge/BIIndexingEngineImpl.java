/*
 * Exposes the BI indexing commands and status queries by turning application and entity names into
 * registry models and passing them on. Each start or cancel call looks up an IndexableEntity or
 * IndexableGroup in the matching registry and, if found, sends a command object to the
 * IndexingController; unknown names are only logged. The temporary add methods build new group
 * models and push them into the group registry under the TEMPORARY_BI_COMMAND trigger. Status
 * calls are passed straight to the progress service or the status info manager. The getters hand
 * the injected collaborators to BIIndexingEngine users, so they share the same controller,
 * registries, database facade and event bus.
 */
package com.lanritec.platform.indexer.internal.storage.pegabi.rulebridge;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.biindexing.BICommandAPI;
import com.lanritec.pegarules.priv.biindexing.BIStatusAPI;
import com.lanritec.pegarules.priv.biindexing.BIStatusInfoAPI;
import com.lanritec.pegarules.priv.biindexing.EntityStatusInfo;
import com.lanritec.platform.indexer.engine.controller.command.CancelAppBatchIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.CancelEntityBatchIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.StartEntityBatchIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.StartGroupBatchIndexCmd;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseFacade;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.indexer.engine.processing.status.StatusInfoManager;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;
import com.lanritec.platform.indexer.internal.engine.model.JsonDataModelFactory;
import com.lanritec.platform.indexer.internal.engine.processing.status.IndexingProgressService;
import com.lanritec.platform.indexer.storage.pegabi.BIIndexingEngine;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;
import com.lanritec.platform.search.dispatcher.Indexing;

import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

public class BIIndexingEngineImpl implements BIIndexingEngine, BICommandAPI, BIStatusAPI {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOG = new LogHelper(BIIndexingEngineImpl.class);

    private final IndexingController indexingController;

    private final EntityIndexingRegistry entityIndexingRegistry;
    private final GroupIndexingRegistry groupIndexingRegistry;

    private final DatabaseFacade databaseFacade;

    private final IndexingProgressService indexingProgressService;

    private final StatusInfoManager statusInfoManager;

    private final EventBus indexingEventBus;

    @Inject
    public BIIndexingEngineImpl(IndexingController indexingController,
            EntityIndexingRegistry entityIndexingRegistry,
            GroupIndexingRegistry groupIndexingRegistry,
            DatabaseFacade databaseFacade,
            IndexingProgressService indexingProgressService,
            @Indexing EventBus eventBus,
            StatusInfoManager statusInfoManager) {

        this.indexingController = indexingController;
        this.entityIndexingRegistry = entityIndexingRegistry;
        this.groupIndexingRegistry = groupIndexingRegistry;
        this.databaseFacade = databaseFacade;
        this.indexingProgressService = indexingProgressService;
        this.statusInfoManager = statusInfoManager;
        // Only the event bus is checked for null here, so a missing bus fails at construction
        // while the other dependencies are stored as given.
        this.indexingEventBus = Objects.requireNonNull(eventBus);
    }

    @Override
    public IndexingController getIndexingController() {
        return indexingController;
    }

    @Override
    public EntityIndexingRegistry getEntityIndexingRegistry() {
        return entityIndexingRegistry;
    }

    @Override
    public GroupIndexingRegistry getGroupIndexingRegistry() {
        return groupIndexingRegistry;
    }

    @Override
    public EventBus getIndexingEventBus() {
        return indexingEventBus;
    }

    @Override
    public DatabaseFacade getDatabaseFacade() {
        return databaseFacade;
    }

    /* ============= Implementation of `BICommandAPI` ============= */

    @Override
    public void startEntityBatchIndexing(String appName, String indexableEntity) {
        // Entities are found by the pair of application name and entity name; if the pair is
        // unknown, no command is sent and no exception reaches the caller, so only the error log
        // shows it.
        Optional<IndexableEntity> entity = entityIndexingRegistry.findIndexableEntity(appName, indexableEntity);
        if (entity.isPresent()) {
            indexingController.sendCommand(new StartEntityBatchIndexCmd(entity.get()));
        } else {
            LOG.error("Indexer error: unknown indexable entity '" + indexableEntity + "'");
        }
    }

    @Override
    public void startAppBatchIndexing(String appName) {
        // Groups are keyed by the application name alone, so one key covers the whole
        // application's batch run.
        Optional<IndexableGroup> group = groupIndexingRegistry.findIndexableGroupByKey(appName);
        if (group.isPresent()) {
            indexingController.sendCommand(new StartGroupBatchIndexCmd(group.get()));
        } else {
            LOG.error("Indexer error: unknown indexable group '" + appName + "'");
        }
    }

    @Override
    public void cancelEntityBatchIndexing(String appName, String indexableEntity) {
        // Uses the same lookup as the start path, so a cancel for an unknown entity is dropped in
        // the same way, with only a log line.
        Optional<IndexableEntity> entity = entityIndexingRegistry.findIndexableEntity(appName, indexableEntity);
        if (entity.isPresent()) {
            indexingController.sendCommand(new CancelEntityBatchIndexCmd(entity.get()));
        } else {
            LOG.error("Indexer error: unknown indexable entity submitted for canceling '" + indexableEntity + "'");
        }
    }

    @Override
    public void cancelAppBatchIndexing(String appName) {
        Optional<IndexableGroup> group = groupIndexingRegistry.findIndexableGroupByKey(appName);
        if (group.isPresent()) {
            indexingController.sendCommand(new CancelAppBatchIndexCmd(group.get()));
        } else {
            LOG.error("Indexer error: unknown indexable group submitted for canceling'" + appName + "'");
        }
    }

    @Override
    public void tempAddIndexableEntity(String appName, String entityName, String className, BiMap<String, String> properties) {
        // Builds a full replacement model for the application rather than a delta, because the
        // registry update takes whole group models.
        IndexableGroup.Builder builder = new IndexableGroup.Builder("model-without-db-representation", appName);

        Optional<IndexableGroup> currentApp = groupIndexingRegistry.findIndexableGroupByKey(appName);

        // Copies every existing entity except the one being added, so the update keeps the others
        // and the new definition replaces any entity of the same name instead of sitting beside
        // it. For example, if group "app" holds A and B, adding B gives a model with the old A and
        // the new B.
        currentApp.ifPresent(app -> repackApplication(builder, currentApp.get(), entityName));

        // Only the key set of the BiMap becomes the property list; the mapped values are not used
        // here.
        builder.entity(IndexableEntity.entity(entityName, className)
                .properties(properties.keySet()))
                .storageService(ExternalStorageServiceImpl.PEGA_BI);

        // The rebuilt group is pushed as a single-element list tagged TEMPORARY_BI_COMMAND, which
        // lets the registry tell these updates apart from other triggers.
        groupIndexingRegistry.updateGroupModels(ImmutableList.of(builder.build()), RegistryUpdateTrigger.TEMPORARY_BI_COMMAND);
    }

    @Override
    public void tempAddIndexableApp(String groupId, String teamId, String propertyDefJson) {

        JsonDataModelFactory factory = new JsonDataModelFactory();
        // The whole group model, with its entities and properties, comes from the JSON text via
        // JsonDataModelFactory, keyed by groupId.
        IndexableGroup group = factory.buildGroup(groupId, propertyDefJson);

        groupIndexingRegistry.updateGroupModels(ImmutableList.of(group), RegistryUpdateTrigger.TEMPORARY_BI_COMMAND);

        LOG.debug("[Indexer] The data model for the group '" + groupId + "' has been created.");
    }

    /**
     * Adds each entity of the existing group to the builder again, using its name, database class
     * name and direct-structure property names. skipEntityName must not be null, since equals is
     * called on it for every entity. Storage service settings are not copied, because the caller
     * sets the storage service once on the builder.
     */
    private void repackApplication(IndexableGroup.Builder builder, IndexableGroup indexableGroup, String skipEntityName) {
        indexableGroup.getEntities()
                .stream()
                .filter(e -> !skipEntityName.equals(e.getEntityName()))
                .forEach(e -> builder.entity(IndexableEntity.entity(e.getEntityName(), e.getDbClassName())
                        .properties(e.getDirectStructure().getPropertyNames())));
    }

    /* ============= Implementation of `BIStatusAPI` ============= */

    @Override
    public EntityStatusInfo getEntityStatus(String appId, String entityName) {
        // Progress for one entity comes from the IndexingProgressService, keyed by application id
        // and entity name.
        return indexingProgressService.getIndexingProgress(appId, entityName);
    }

    @Override
    public BIStatusInfoAPI getBIStatusInfo(String appId) {
        // Builds a fresh status object for the application each time it is called, through
        // StatusInfoManager.
        return statusInfoManager.buildBIStatusInfo(appId);
    }

    @Override
    public void clearBIStatusInfo(String appId) {
        //TODO implement this method
    }
}
