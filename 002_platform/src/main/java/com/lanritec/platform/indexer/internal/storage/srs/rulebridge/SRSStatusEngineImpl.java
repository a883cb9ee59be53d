/*
 * Reports SRS indexing status to the rules layer. getIndexingStatus fetches storage statistics
 * once and prepares an empty entity map for each displayed category. It then walks the concrete
 * entities of the SRS_DEPLOYMENT group whose category is displayed. For each one it builds a
 * status entry from IndexingProgressService, its storage usage and a remaining-time estimate, and
 * finally wraps each category's map in SRSCategoryStatusInfo. Single-entity progress and the
 * incremental queue status are forwarded directly to the progress service and the queue manager.
 */
package com.lanritec.platform.indexer.internal.storage.srs.rulebridge;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.biindexing.CategoryStatusInfo;
import com.lanritec.pegarules.priv.biindexing.EntityStatusInfo;
import com.lanritec.pegarules.priv.biindexing.IndexingStatusAPI;
import com.lanritec.pegarules.priv.biindexing.IndexingStatusInfo;
import com.lanritec.pegarules.priv.biindexing.StorageUsage;
import com.lanritec.platform.indexer.engine.facade.queue.QueueProcessorManager;
import com.lanritec.platform.indexer.engine.model.CategoryType;
import com.lanritec.platform.indexer.engine.model.EntityType;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.processing.status.RemainingTimeGenerator;
import com.lanritec.platform.indexer.internal.engine.processing.status.IndexingProgressService;
import com.lanritec.platform.indexer.internal.infrastructure.toolset.Mappers;
import com.lanritec.platform.indexer.internal.storage.srs.SRSConstants;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.saas.statistics.SAASStatisticsClient;
import com.lanritec.platform.search.saas.statistics.StorageUnit;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class SRSStatusEngineImpl implements IndexingStatusAPI {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper logger = new LogHelper(SRSStatusEngineImpl.class);
    private static final Set<String> NO_CLASSES_FILTER = null;

    private final GroupIndexingRegistry groupIndexingRegistry;
    private final IndexingProgressService indexingProgressService;
    private final SAASStatisticsClient saasStatisticsClient;
    private final RemainingTimeGenerator remainingTimeGenerator;
    private final QueueProcessorManager incrementalQueueManager;
    private final List<CategoryType> displayedCategories;

    @Inject
    public SRSStatusEngineImpl(
            GroupIndexingRegistry groupIndexingRegistry, IndexingProgressService indexingProgressService,
            SAASStatisticsClient saasStatisticsClient, RemainingTimeGenerator remainingTimeGenerator,
            @Indexing.Incremental QueueProcessorManager incrementalQueueManager) {
        this.groupIndexingRegistry = groupIndexingRegistry;
        this.indexingProgressService = indexingProgressService;
        this.saasStatisticsClient = saasStatisticsClient;
        this.remainingTimeGenerator = remainingTimeGenerator;
        this.incrementalQueueManager = incrementalQueueManager;

        // Read once at construction, so the same category list drives both the empty map keys and
        // the final result in getIndexingStatus.
        this.displayedCategories = CategoryType.getDisplayedCategories();
    }

    @Override
    public EntityStatusInfo getEntityStatus(String entityName) {
        return indexingProgressService.getIndexingProgress(SRSConstants.SRS_DEPLOYMENT, entityName);
    }

    @Override
    public String getIncrementalQueueStatus() {
        return incrementalQueueManager.fetchQueueStatus(ExternalStorageServiceImpl.SEARCH_SERVICE);
    }

    @Override
    public Map<String, CategoryStatusInfo> getIndexingStatus() {
        Map<String, StorageUsage> storageUsage = createStorageUsageMap();
        Map<String, Map<String, IndexingStatusInfo>> statusMap = createEmptyStatusInfo();

        // When the group is missing, getIndexableGroup logs an error and the displayed categories
        // keep the empty maps built by createEmptyStatusInfo.
        Optional<IndexableGroup> deployment = getIndexableGroup();
        deployment.ifPresent(
                indexableGroup -> indexableGroup
                        .getEntities()
                        .stream()
                        .filter(entity -> displayedCategories.contains(entity.getCategoryType()))
                        .filter(entity -> EntityType.CONCRETE.equals(entity.getEntityType()))
                        .sorted(Comparator.comparing(IndexableEntity::getEntityName))
                        .forEach(e -> {
                            // Entities are sorted by name before insertion into each
                            // LinkedHashMap, so every category map lists its entities
                            // alphabetically. The lookup uses the category name, the same key
                            // function createEmptyStatusInfo used, and only displayed categories
                            // pass the filter above. Storage usage is matched on entity name and
                            // is null when the statistics hold no entry for it.
                            IndexingStatusInfo info = statusMap
                                    .get(e.getCategoryType().getName())
                                    .put(e.getEntityName(), createStatusInfo(e, storageUsage.get(e.getEntityName())));
                        }));

        return Mappers.mapRepacked(displayedCategories, CategoryType::getName, category -> new SRSCategoryStatusInfo(category,
                statusMap.get(category.getName())));
    }

    private String extractEntityName(IndexableEntity e) {
        // Virtual entities are recognised by a leading @, as in @AllRules from
        // AddVirtualEntityTransformer, and they show their label, such as All Rules. Other
        // entities show their name.
        return isVirtualEntity(e) ? e.getEntityLabel() : e.getEntityName();
    }

    private boolean isVirtualEntity(IndexableEntity e) {
        return e.getEntityName().startsWith("@");
    }

    private Map<String, StorageUsage> createStorageUsageMap() {
        // Keys the statistics by original name. Collectors.toMap throws IllegalStateException if
        // two statistics share an original name.
        return saasStatisticsClient
                .getStatistics(NO_CLASSES_FILTER, StorageUnit.MB)
                .stream()
                .collect(Collectors.toMap(StorageUsage::getOriginalName, Function.identity()));
    }

    private Map<String, Map<String, IndexingStatusInfo>> createEmptyStatusInfo() {
        return Mappers.mapRepacked(displayedCategories, CategoryType::getName, it -> new LinkedHashMap<>());
    }

    private IndexingStatusInfo createStatusInfo(IndexableEntity indexableEntity, StorageUsage storageUsage) {
        // Progress is fetched per entity, and its progress value feeds RemainingTimeGenerator for
        // the remaining-time field.
        EntityStatusInfo status = indexingProgressService.getIndexingProgress(SRSConstants.SRS_DEPLOYMENT, indexableEntity.getEntityName());

        return SRSIndexingStatusInfo
                .builder(indexableEntity)
                .label(extractEntityName(indexableEntity))
                .status(status)
                .storageUsage(storageUsage)
                .remainingTime(remainingTimeGenerator.findRemainingTime(status.getProgress())).build();
    }

    private Optional<IndexableGroup> getIndexableGroup() {
        Optional<IndexableGroup> indexableGroup = groupIndexingRegistry.findIndexableGroupByKey(SRSConstants.SRS_DEPLOYMENT);

        if (!indexableGroup.isPresent()) {
            // Unlike SRSIndexingEngineImpl, no reload is attempted here; a missing group is only
            // logged.
            logger.error("SRS Indexing error: missing indexable group for SRS: %s", SRSConstants.SRS_DEPLOYMENT);
        }

        return indexableGroup;
    }
}
