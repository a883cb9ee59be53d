package com.lanritec.platform.indexer.internal.engine.processing;

import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;
import com.lanritec.platform.indexer.infrastructure.processing.RequestHandler;
import com.lanritec.platform.search.indexer.BulkIndexProvider;

/**
 * The requests of one storage: each is handled with a new bulk indexer of that storage.
 */
public class ProcessingGroup {

  private final BulkIndexProvider bulkIndexProvider;
  private final int bulkSize;

  public ProcessingGroup(BulkIndexProvider bulkIndexProvider, int bulkSize) {
    this.bulkIndexProvider = bulkIndexProvider;
    this.bulkSize = bulkSize;
  }

  @SuppressWarnings("unchecked")
  public void runHandler(RequestHandler handler, ProcessingRequest request) throws DatabaseException {
    handler.handle(request, bulkIndexProvider.createInstance(bulkSize, false));
  }
}
