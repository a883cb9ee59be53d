/*
 * Caches one ProcessingGroup per external storage type, created on the first request for that
 * storage. Each group holds a supplier, so every handled request gets a fresh bulk indexer. The
 * maximum bulk size is read from settings each time an indexer is created, not when the group is
 * cached, so a changed setting takes effect for later requests.
 */
package com.lanritec.platform.indexer.internal.engine.processing;

import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;
import com.lanritec.platform.indexer.internal.storage.srs.publisher.SRSBulkIndexer;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.infrastructure.srs.SRSConnector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Finds the processing group of a request: one per storage. The search and reporting service's
 * bulks go to the service; another storage's to the search server's bulk indexers.
 */
@Singleton
public class ProcessingGroupFinder {

  private final BulkIndexProvider bulkIndexProvider;
  private final SRSConnector srsConnector;
  private final IndexerSettings settings;
  /**
   * computeIfAbsent on a ConcurrentHashMap creates each storage's group at most once, even under
   * concurrent calls.
   */
  private final Map<ExternalStorageService, ProcessingGroup> groups = new ConcurrentHashMap<>();

  @Inject
  public ProcessingGroupFinder(BulkIndexProvider bulkIndexProvider, SRSConnector srsConnector, IndexerSettings settings) {
    this.bulkIndexProvider = bulkIndexProvider;
    this.srsConnector = srsConnector;
    this.settings = settings;
  }

  public ProcessingGroup findProcessingGroup(ProcessingRequest request) {
    // Identity comparison: only SEARCH_SERVICE gets the SRS indexer, and every other storage type
    // gets the provider's. A null storage type fails, because ConcurrentHashMap rejects null keys.
    return groups.computeIfAbsent(request.getExternalStorageType(), storage -> ExternalStorageServiceImpl.SEARCH_SERVICE == storage
        ? new ProcessingGroup(() -> new SRSBulkIndexer(srsConnector, settings.getMaxBulkSize()))
        : new ProcessingGroup(() -> bulkIndexProvider.createInstance(settings.getMaxBulkSize(), false)));
  }
}
