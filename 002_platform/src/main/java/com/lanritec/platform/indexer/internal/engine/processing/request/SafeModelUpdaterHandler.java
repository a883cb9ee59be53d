/*
 * Reloads an entity group's data model when a raw request shows that the node's model is missing
 * or older than the one the request was built with. handle ignores pages without an entity name
 * and then checks the registry. It repeats that check inside a lock on the handler before logging
 * and reloading, so concurrent requests for the same stale model trigger the reload once. The
 * group to reload is taken from the entity key in the request.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request;

import com.google.common.base.Strings;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.management.DataModelReloader;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.infrastructure.processing.RawRequestHandler;

import java.util.Optional;

import javax.inject.Inject;

public class SafeModelUpdaterHandler implements RawRequestHandler {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper LOG = new LogHelper(SafeModelUpdaterHandler.class);

  private static final String ENTITY_NOT_EXIST_MESSAGE = "[Indexer][SafeUpdate] The requested entity does not exist.";
  private static final String ENTITY_IS_EXPIRED_MESSAGE =
      "[Indexer][SafeUpdate] The expired data model detected while"
          + " handling a request for entity %s. Publication time on node: %d; in request: %d.";

  private final EntityIndexingRegistry registry;

  private final DataModelReloader dataModelReloader;

  @Inject
  public SafeModelUpdaterHandler(EntityIndexingRegistry registry,
                                 DataModelReloader dataModelReloader) {

    this.registry = registry;
    this.dataModelReloader = dataModelReloader;

  }

  @Override
  public void handle(ClipboardPage requestPage) {
    if (!isRelevant(requestPage)) {
      return;
    }

    // checked again under the lock so that concurrent requests reload the model only once
    if (isUpdateNeeded(requestPage)) {

      synchronized (this) {

        // A request that waited for the lock sees the registry as the previous holder left it, so
        // it skips the reload when that holder already refreshed the model.
        if (isUpdateNeeded(requestPage)) {
          showLogs(requestPage);
          dataModelReloader.reload(findGroupName(requestPage));
        }
      }
    }
  }

  private String findGroupName(ClipboardPage requestPage) {

    String entityKey = requestPage.getString(".pyEntityName");

    return IndexableEntity.extractGroupName(entityKey);
  }

  private Optional<IndexableEntity> findIndexableEntity(ClipboardPage requestPage) {
    return registry.findIndexableEntityByKey(requestPage.getString(".pyEntityName"));
  }

  private boolean isUpdateNeeded(ClipboardPage requestPage) {

    Optional<IndexableEntity> entity = findIndexableEntity(requestPage);
    // An update is needed when the key is not registered on this node, or when the registered
    // entity's publication time is strictly lower than the request's. For example, node 100 and
    // request 200 reloads, while equal times do not.
    return !entity.isPresent()
        || isEntityExpired(entity.get(), getPublicationTime(requestPage));

  }

  private long getPublicationTime(ClipboardPage requestPage) {
    String time = requestPage.getString(".pzAppPublicationTime");

    try {
      return Long.valueOf(time);
    } catch (NumberFormatException e) {
      // A missing or non-numeric publication time counts as 0, so a registered entity is then
      // treated as expired only if its own time is negative.
      return 0;
    }
  }

  private boolean isEntityExpired(IndexableEntity entity, long modelPublicationTime) {
    return entity.getPublicationTime() < modelPublicationTime;
  }

  private void showLogs(ClipboardPage requestPage) {
    if (LOG.isDebugEnabled()) {
      // The registry is queried again here, so the logged state is the one seen after the second
      // check.
      Optional<IndexableEntity> entity = findIndexableEntity(requestPage);

      if (entity.isPresent()) {
        LOG.debug(ENTITY_IS_EXPIRED_MESSAGE,
            entity.get().getDbClassName(),
            entity.get().getPublicationTime(),
            getPublicationTime(requestPage));

      } else {
        LOG.debug(ENTITY_NOT_EXIST_MESSAGE);
      }
    }
  }

  private boolean isRelevant(ClipboardPage requestPage) {

    return !Strings.isNullOrEmpty(requestPage.getString(".pyEntityName"));
  }

}
