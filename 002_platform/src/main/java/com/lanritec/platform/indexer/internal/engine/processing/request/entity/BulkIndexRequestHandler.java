/*
 * Handles one BulkIndexRequest: it checks the cancel strategy, fetches the instances for the
 * request's keys, adds each to the bulk indexer, and processes the bulk. On failure it recursively
 * splits the key list and resends each half with one fewer division step. It collects the failed
 * responses of pieces that cannot be split further, and any collected failure becomes one
 * exception carrying the request's tracking id.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseFacade;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIterator;
import com.lanritec.platform.indexer.engine.processing.CancelStrategy;
import com.lanritec.platform.indexer.infrastructure.processing.RequestHandler;
import com.lanritec.platform.indexer.internal.engine.error.exception.IndexingFailedException;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexResponse;

import java.util.List;

import javax.inject.Inject;

/**
 * Sends the instances of a bulk to the storage; a bulk the storage refuses is divided in halves and
 * sent again, as many times as the request allows, and what it still refuses ends in an
 * IndexingFailedException.
 */
public class BulkIndexRequestHandler implements RequestHandler<BulkIndexRequest> {

  private static final LogHelper oLog = new LogHelper(BulkIndexRequestHandler.class);

  private final DatabaseFacade databaseFacade;
  private final CancelStrategy cancelStrategy;

  @Inject
  public BulkIndexRequestHandler(DatabaseFacade databaseFacade, @Indexing.BatchDequeue CancelStrategy cancelStrategy) {
    this.databaseFacade = databaseFacade;
    this.cancelStrategy = cancelStrategy;
  }

  @Override
  public Class<BulkIndexRequest> getRequestType() {
    return BulkIndexRequest.class;
  }

  @Override
  public void handle(BulkIndexRequest request, BulkIndexer bulkIndexer) throws DatabaseException {
    request.logArrival(oLog);
    // A rejected request returns quietly: nothing is fetched or sent, and no failure is raised.
    if (!cancelStrategy.accept(request)) {
      return;
    }
    // Starts the recursion with the full key list and the request's whole division budget.
    List<IndexResponse> failures = send(request, request.getKeys(), request.getMaxDivisionSteps(), bulkIndexer);
    if (!failures.isEmpty()) {
      throw new IndexingFailedException(failures, request.getTrackingId());
    }
  }

  private List<IndexResponse> send(BulkIndexRequest request, List<String> keys, int divisionSteps, BulkIndexer bulkIndexer) {
    // try-with-resources closes the iterator even when adding to the bulk throws.
    try (DatabaseIterator<IndexContent> instances =
             databaseFacade.fetchInstancesKeys(request.getIndexableEntity(), request.getClassName(), keys)) {
      while (instances.hasNext()) {
        IndexContent content = instances.next();
        // Each content takes the request's upsert flag, so every piece of a divided bulk keeps it.
        content.setUpsert(request.isUpsert());
        bulkIndexer.addToBulkRequest(content);
      }
    } catch (DatabaseException e) {
      throw new DatabaseIndexingException("Failed fetching instances from the database during the bulk request handling.", e);
    } catch (RuntimeException e) {
      // Rethrown unchanged, so the catch below wraps only the remaining checked exceptions, such
      // as those from closing the iterator.
      throw e;
    } catch (Exception e) {
      throw new IndexerException("Failed fetching instances from the database during the bulk request handling.", e);
    }
    IndexResponse response = bulkIndexer.processBulkRequest();
    if (!response.hasAnyFailures()) {
      return ImmutableList.of();
    }
    // Splitting stops when the budget is spent or one key is left; the whole piece's failed
    // response is returned.
    if (divisionSteps <= 0 || keys.size() < 2) {
      return ImmutableList.of(response);
    }
    // Example with 5 keys and 2 steps: a failure splits them 2+3, then 1+1 and 1+2 with 0 steps
    // left, so a failing 2-key piece is returned as it is. At most 2^steps pieces are sent.
    int half = keys.size() / 2;
    // The first half is sent before the second, so the failures come in key order.
    return ImmutableList.<IndexResponse>builder()
        .addAll(send(request, keys.subList(0, half), divisionSteps - 1, bulkIndexer))
        .addAll(send(request, keys.subList(half, keys.size()), divisionSteps - 1, bulkIndexer))
        .build();
  }
}
