/*
 * Handles bulk attachment requests unless the cancel strategy rejects them. It streams the keys of
 * the requested instances from the database, fetches each instance's attachments and packages them
 * into size-measured content. The content goes to the bulk indexer through a wrapper that sends a
 * bulk whenever the running size passes the converter's maximal allowed size. After the last
 * instance the remaining content is sent. If any collected response reports failures, one
 * IndexingFailedException carrying them all and the tracking id is thrown.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.attachment.bulk;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.engine.facade.database.AttachmentFacade;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseFacade;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIterator;
import com.lanritec.platform.indexer.engine.processing.CancelStrategy;
import com.lanritec.platform.indexer.infrastructure.processing.RequestHandler;
import com.lanritec.platform.indexer.internal.engine.error.exception.IndexingFailedException;
import com.lanritec.platform.indexer.internal.engine.serializer.IndexContentBySize;
import com.lanritec.platform.indexer.internal.engine.serializer.IndexContentToIndexContentBySizeConverter;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexResponse;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * It handles a request for attachments. It's able to process many document ids at once
 */
public class BulkAttachmentRequestHandler implements RequestHandler<BulkAttachmentRequest> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(BulkAttachmentRequestHandler.class);

  private final DatabaseFacade databaseFacade;
  private final AttachmentFacade attachmentFacade;
  private final CancelStrategy cancelStrategy;

  private final IndexContentToIndexContentBySizeConverter indexContentToIndexContentBySizeConverter;

  @Inject
  public BulkAttachmentRequestHandler(
      DatabaseFacade databaseFacade,
      AttachmentFacade attachmentFacade,
      @Indexing.BatchDequeue CancelStrategy cancelStrategy,
      IndexContentToIndexContentBySizeConverter indexContentToIndexContentBySizeConverter) {

    this.databaseFacade = Objects.requireNonNull(databaseFacade);
    this.attachmentFacade = attachmentFacade;
    this.cancelStrategy = cancelStrategy;
    this.indexContentToIndexContentBySizeConverter = indexContentToIndexContentBySizeConverter;
  }

  @Override
  public Class<BulkAttachmentRequest> getRequestType() {
    return BulkAttachmentRequest.class;
  }

  @Override
  public void handle(BulkAttachmentRequest request, BulkIndexer bulkIndexer)
      throws DatabaseException {

    request.logArrival(oLog);

    // A request the cancel strategy does not accept is logged and dropped without touching the
    // database or the indexer.
    if (!cancelStrategy.accept(request)) {
      oLog.debug(
          "[Indexer][Track: '%s'] Skipping processing entity %s with version %d. ",
          request.getTrackingId(), request.getIndexableEntity().getKey(), request.getTrackingEntityVersion());
      return;
    }

    fetchAndSendData(request, bulkIndexer);

  }

  private void fetchAndSendData(BulkAttachmentRequest request, BulkIndexer bulkIndexer) {
    // A fresh wrapper per request keeps the size counter and the collected responses from carrying
    // over between requests.
    BulkIndexerBySize bulkIndexerBySize = new BulkIndexerBySize(bulkIndexer, indexContentToIndexContentBySizeConverter.getMaximalAllowedSize());

    // The iterator is closed by try-with-resources on every path, including when indexing throws.
    try (DatabaseIterator<IndexContent> parentInstances =
             databaseFacade.fetchInstancesKeys(request.getIndexableEntity(), request.getClassName(), request.getKeys())) {
      processData(request, bulkIndexerBySize, parentInstances);

    } catch (DatabaseException e) {
      // Runtime exceptions pass through unchanged. A checked DatabaseException becomes
      // DatabaseIndexingException, and any other checked exception, such as one from closing the
      // iterator, becomes IndexerException; both keep the cause.
      Throwables.propagateIfInstanceOf(e, RuntimeException.class);
      throw new DatabaseIndexingException("Failed fetching instances from the database during the bulk request handling.", e);
    } catch (Exception e) {
      Throwables.propagateIfInstanceOf(e, RuntimeException.class);
      throw new IndexerException("Failed fetching instances from the database during the bulk request handling.", e);
    }
  }

  private void processData(BulkAttachmentRequest request, BulkIndexerBySize bulkIndexer, DatabaseIterator<IndexContent> parentInstances) {

    while (parentInstances.hasNext()) {
      IndexContent next = parentInstances.next();

      // Attachments are fetched per instance by its document id, one call for each row the
      // iterator yields.
      IndexContentBySize content = indexContentToIndexContentBySizeConverter.packageAttachments(
          request.getIndexableEntity(),
          next,
          attachmentFacade.fetchAttachments(request.getIndexableEntity(), next.getDocId()));

      bulkIndexer.addToBulkRequest(content);
    }

    // The final send runs even if bulks were already sent during the loop, covering whatever was
    // added since the last one.
    sendAndProcessResponse(request, bulkIndexer);
  }

  private void sendAndProcessResponse(BulkAttachmentRequest request, BulkIndexerBySize bulkIndexer) {

    ImmutableList<IndexResponse> responses = bulkIndexer.processBulkRequest();

    List<IndexResponse> failures = responses.stream().filter(IndexResponse::hasAnyFailures).collect(Collectors.toList());

    // Failures are checked only after every bulk is sent, so content in successful bulks stays
    // indexed when this throws.
    if (!failures.isEmpty()) {
      throw new IndexingFailedException(failures, request.getTrackingId());
    }
  }

  /**
   * Sends the pending bulk whenever the accumulated content size exceeds the limit, collecting the responses.
   */
  private static class BulkIndexerBySize {
    private final BulkIndexer bulkIndexer;
    private final long sizeLimit;
    private long cumulatedBulkSize = 0;
    ImmutableList.Builder<IndexResponse> responses = new ImmutableList.Builder<>();

    BulkIndexerBySize(BulkIndexer bulkIndexer, long sizeLimit) {
      this.bulkIndexer = bulkIndexer;
      this.sizeLimit = sizeLimit;
    }

    void addToBulkRequest(IndexContentBySize indexContentBySize) {
      // Content measured at zero bytes is dropped entirely: it neither counts toward the limit nor
      // reaches the indexer.
      if (0 == indexContentBySize.getSizeInBytes()) {
        return;
      }
      indexContentBySize.getIndexContent().setUpsert(true);
      cumulatedBulkSize += indexContentBySize.getSizeInBytes();
      // The send happens before the current item is added, so the item that crosses the limit
      // starts the next bulk. For example, with limit 100 and sizes 60 then 50, the total of 110
      // exceeds 100, the bulk holding the 60-byte item is sent and the counter restarts at 50. An
      // item that is over the limit by itself ends up sent alone by the next add or by the final
      // call.
      if (cumulatedBulkSize > sizeLimit) {
        IndexResponse response = bulkIndexer.processBulkRequest();
        responses.add(response);
        cumulatedBulkSize = indexContentBySize.getSizeInBytes();
      }
      bulkIndexer.addToBulkRequest(indexContentBySize.getIndexContent());
    }

    ImmutableList<IndexResponse> processBulkRequest() {
      IndexResponse response = bulkIndexer.processBulkRequest();
      // Sends the remaining content and returns all responses in the order the bulks were sent.
      // The builder is built here, so this is the last call on the wrapper.
      return responses.add(response).build();
    }
  }
}
