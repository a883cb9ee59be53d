package com.lanritec.platform.indexer.infrastructure.processing;

import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.search.indexer.BulkIndexer;

/**
 * Handles the requests of one class taken from an indexing queue (bound in the injector's set of
 * request handlers).
 *
 * @param <T> the request class.
 */
public interface RequestHandler<T extends ProcessingRequest> {

  /**
   * @return the class of the requests this handler handles.
   */
  Class<T> getRequestType();

  /**
   * @param aRequest     the request.
   * @param aBulkIndexer the bulk indexer of the request's storage.
   */
  void handle(T aRequest, BulkIndexer aBulkIndexer) throws DatabaseException;
}
