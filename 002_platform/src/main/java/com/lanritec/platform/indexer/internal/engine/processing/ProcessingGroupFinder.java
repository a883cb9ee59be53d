package com.lanritec.platform.indexer.internal.engine.processing;

import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.indexer.BulkIndexProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Finds the processing group of a request: one per storage.
 */
@Singleton
public class ProcessingGroupFinder {

  private final BulkIndexProvider bulkIndexProvider;
  private final IndexerSettings settings;
  private final Map<ExternalStorageService, ProcessingGroup> groups = new ConcurrentHashMap<>();

  @Inject
  public ProcessingGroupFinder(BulkIndexProvider bulkIndexProvider, IndexerSettings settings) {
    this.bulkIndexProvider = bulkIndexProvider;
    this.settings = settings;
  }

  public ProcessingGroup findProcessingGroup(ProcessingRequest request) {
    return groups.computeIfAbsent(request.getExternalStorageType(),
        storage -> new ProcessingGroup(bulkIndexProvider, settings.getMaxBulkSize()));
  }
}
