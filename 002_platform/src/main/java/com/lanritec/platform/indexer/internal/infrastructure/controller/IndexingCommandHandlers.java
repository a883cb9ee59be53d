package com.lanritec.platform.indexer.internal.infrastructure.controller;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.controller.command.CancelAppBatchIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.CancelEntityBatchIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.PurgeEntityIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.StartEntityBatchIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.StartGroupBatchIndexCmd;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.CancelStatusUpdater;
import com.lanritec.platform.indexer.infrastructure.controller.CommandHandler;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.EntityIndexRequest;
import com.lanritec.platform.indexer.internal.engine.processing.request.purge.PurgeLogic;
import com.lanritec.platform.indexer.internal.engine.processing.request.purge.PurgeLogicResponse;
import com.lanritec.platform.indexer.internal.engine.processing.status.IndexingProgressService;
import com.lanritec.platform.search.TrackingIdGenerator;
import com.lanritec.platform.search.dispatcher.Indexing;

import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * The controller's handlers of the indexing commands: a start records the entity's progress and
 * queues its re-index request on the batch queue, a cancel marks its progress canceled (the queued
 * requests of a canceled entity are dropped when taken), a purge removes its indexed documents and
 * its progress; the group commands do the same for each entity of the group.
 */
public final class IndexingCommandHandlers {

  private static final LogHelper oLog = new LogHelper(IndexingCommandHandlers.class);

  private IndexingCommandHandlers() {
  }

  /** Starts the batch indexing of an entity. */
  public static class StartEntity implements CommandHandler<StartEntityBatchIndexCmd> {

    private final IndexingProgressService progress;
    private final QueueFacade batchQueue;
    private final Supplier<PRThread> threadSupplier;
    private final TrackingIdGenerator trackingIdGenerator = new TrackingIdGenerator();

    @Inject
    public StartEntity(IndexingProgressService aProgress, @Indexing.Batch QueueFacade aBatchQueue, Supplier<PRThread> aThreadSupplier) {
      progress = aProgress;
      batchQueue = aBatchQueue;
      threadSupplier = aThreadSupplier;
    }

    @Override
    public Class<StartEntityBatchIndexCmd> getCommandType() {
      return StartEntityBatchIndexCmd.class;
    }

    @Override
    public CommandResults handle(StartEntityBatchIndexCmd aCommand) {
      start(aCommand.getIndexableEntity());
      return CommandResults.empty();
    }

    void start(IndexableEntity aEntity) {
      String trackingId = trackingIdGenerator.nextTrackingId();
      // a virtual entity (@AllRules) counts the instances of the classes it stands for
      progress.startIndexingProgress(aEntity, aEntity.getEntityName().startsWith("@")
          ? aEntity.getParents().stream().mapToLong(this::countInstances).sum() : countInstances(aEntity.getDbClassName()));
      batchQueue.enqueue(new EntityIndexRequest(trackingId, aEntity, -1L, true));
      oLog.infoForced("[Indexer][Track: '%s'] Batch indexing of '%s' queued", trackingId, aEntity.getKey());
    }

    private long countInstances(String aClassName) {
      PRThread thread = threadSupplier.get();
      ClipboardPage results = thread.createPage("Code-Pega-List", "");
      results.putString("pyClassName", aClassName);
      // The class's own instances and its descendants' (an abstract class such as Rule- has only those).
      results.putString("pyDescendants", aClassName + (aClassName.endsWith("-") ? "%" : "-%"));
      try {
        thread.getDatabase().executeRDB("SELECT COUNT(*) AS pxcount FROM {Class:" + aClassName + "}"
            + " WHERE pxobjclass = {.pyClassName} OR pxobjclass LIKE {.pyDescendants}", results);
      } catch (DatabaseException | RuntimeException e) {
        // A class with no table of its own (or a failing count) starts with an unknown total.
        oLog.warnForced("[Indexer] Cannot count the instances of '%s': %s", aClassName, e.getMessage());
        return 0;
      }
      return Long.parseLong(results.getProperty("pxResults").getPageValue(1).getString("pxcount"));
    }
  }

  /** Starts the batch indexing of every entity of a group. */
  public static class StartGroup implements CommandHandler<StartGroupBatchIndexCmd> {

    private final StartEntity startEntity;

    @Inject
    public StartGroup(StartEntity aStartEntity) {
      startEntity = aStartEntity;
    }

    @Override
    public Class<StartGroupBatchIndexCmd> getCommandType() {
      return StartGroupBatchIndexCmd.class;
    }

    @Override
    public CommandResults handle(StartGroupBatchIndexCmd aCommand) {
      aCommand.getIndexableGroup().getEntities().forEach(startEntity::start);
      return CommandResults.empty();
    }
  }

  /** Cancels the batch indexing of an entity. */
  public static class CancelEntity implements CommandHandler<CancelEntityBatchIndexCmd> {

    private final CancelStatusUpdater cancelStatusUpdater;

    @Inject
    public CancelEntity(CancelStatusUpdater aCancelStatusUpdater) {
      cancelStatusUpdater = aCancelStatusUpdater;
    }

    @Override
    public Class<CancelEntityBatchIndexCmd> getCommandType() {
      return CancelEntityBatchIndexCmd.class;
    }

    @Override
    public CommandResults handle(CancelEntityBatchIndexCmd aCommand) {
      cancelStatusUpdater.saveCancelStatus(aCommand.getIndexableEntity());
      return CommandResults.empty();
    }
  }

  /** Cancels the batch indexing of every entity of a group. */
  public static class CancelGroup implements CommandHandler<CancelAppBatchIndexCmd> {

    private final CancelStatusUpdater cancelStatusUpdater;

    @Inject
    public CancelGroup(CancelStatusUpdater aCancelStatusUpdater) {
      cancelStatusUpdater = aCancelStatusUpdater;
    }

    @Override
    public Class<CancelAppBatchIndexCmd> getCommandType() {
      return CancelAppBatchIndexCmd.class;
    }

    @Override
    public CommandResults handle(CancelAppBatchIndexCmd aCommand) {
      aCommand.getIndexableGroup().getEntities().forEach(cancelStatusUpdater::saveCancelStatus);
      return CommandResults.empty();
    }
  }

  /** Removes the indexed documents of an entity and its progress. */
  public static class PurgeEntity implements CommandHandler<PurgeEntityIndexCmd> {

    private final PurgeLogic purgeLogic;
    private final IndexingProgressService progress;

    @Inject
    public PurgeEntity(PurgeLogic aPurgeLogic, IndexingProgressService aProgress) {
      purgeLogic = aPurgeLogic;
      progress = aProgress;
    }

    @Override
    public Class<PurgeEntityIndexCmd> getCommandType() {
      return PurgeEntityIndexCmd.class;
    }

    @Override
    public CommandResults handle(PurgeEntityIndexCmd aCommand) {
      IndexableEntity entity = aCommand.getIndexableEntity();
      PurgeLogicResponse response = purgeLogic.execute(entity);
      if (PurgeLogicResponse.ExecutionState.SUCCESS != response.getExecutionState()) {
        throw new IndexerException("Purging '" + entity.getKey() + "' failed: " + response.getErrorMessage());
      }
      progress.deleteIndexingProgress(entity);
      return CommandResults.empty();
    }
  }
}
