/*
 * Builds an application's BI status by looking up the indexable group keyed by the app id, then
 * asking the progress service for each of its entities by app id and entity name. The map is
 * filled once and wrapped read-only, so the returned object is a snapshot: progress that changes
 * later does not show in it, and each call queries every entity again.
 */
package com.lanritec.platform.indexer.engine.processing.status;

import com.lanritec.pegarules.priv.biindexing.BIStatusInfoAPI;
import com.lanritec.pegarules.priv.biindexing.EntityStatusInfo;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.internal.engine.processing.status.IndexingProgressService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Builds the BI status of an application: the status of each entity of its group.
 */
public class StatusInfoManager {

  private final GroupIndexingRegistry groupIndexingRegistry;
  private final IndexingProgressService indexingProgressService;

  @Inject
  public StatusInfoManager(GroupIndexingRegistry aGroupIndexingRegistry, IndexingProgressService aIndexingProgressService) {
    groupIndexingRegistry = aGroupIndexingRegistry;
    indexingProgressService = aIndexingProgressService;
  }

  public BIStatusInfoAPI buildBIStatusInfo(String appId) {
    // A LinkedHashMap keeps the entities in the order the group lists them; a repeated entity name
    // is queried again and overwrites its entry in place.
    Map<String, EntityStatusInfo> statuses = new LinkedHashMap<>();
    // When no group has this key, the result still carries the app id, with an empty status map
    // rather than an error.
    groupIndexingRegistry.findIndexableGroupByKey(appId).ifPresent(group -> group.getEntities().stream()
        .map(IndexableEntity::getEntityName)
        .forEach(name -> statuses.put(name, indexingProgressService.getIndexingProgress(appId, name))));
    Map<String, EntityStatusInfo> entities = Collections.unmodifiableMap(statuses);
    return new BIStatusInfoAPI() {
      @Override
      public String getAppId() {
        return appId;
      }

      @Override
      public Map<String, EntityStatusInfo> getEntityStatuses() {
        return entities;
      }
    };
  }
}
