package com.lanritec.platform.indexer.internal.engine.processing;

import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;
import com.lanritec.platform.indexer.infrastructure.processing.RequestHandler;
import com.lanritec.platform.search.indexer.BulkIndexer;

import java.util.function.Supplier;

/**
 * The requests of one storage: each is handled with a new bulk indexer of that storage.
 */
public class ProcessingGroup {

  private final Supplier<BulkIndexer> bulkIndexers;

  public ProcessingGroup(Supplier<BulkIndexer> bulkIndexers) {
    this.bulkIndexers = bulkIndexers;
  }

  @SuppressWarnings("unchecked")
  public void runHandler(RequestHandler handler, ProcessingRequest request) throws DatabaseException {
    handler.handle(request, bulkIndexers.get());
  }
}
