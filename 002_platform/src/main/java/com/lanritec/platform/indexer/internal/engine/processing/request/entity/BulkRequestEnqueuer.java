/*
 * Turns each key collection of one entity re-index request into a queued request. Plain and upsert
 * bulks become BulkIndexRequests carrying the division budget, and attachment bulks become
 * BulkAttachmentRequests. All of them share the parent request's tracking entity version. The
 * counters live in the instance, so the numbering and counting cover only the bulks enqueued
 * through it.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.lanritec.platform.indexer.engine.facade.database.KeyCollection;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.internal.engine.processing.request.attachment.bulk.BulkAttachmentRequest;

import java.util.Optional;

/**
 * Enqueues the bulks of one entity re-index request in the batch queue, each with a tracking id of
 * its own (the request's, with the bulk's number), and counts the instances enqueued.
 */
public class BulkRequestEnqueuer {

  private final QueueFacade batchQueue;
  private final EntityIndexRequest request;
  private final int maxBulkDivisionSteps;
  /**
   * Bulks of every kind enqueued so far, used only to number tracking ids.
   */
  private int bulkCounter;
  /**
   * Only index bulks add here; attachment bulks are not counted.
   */
  private int enqueuedCounter;

  public BulkRequestEnqueuer(QueueFacade batchQueue, EntityIndexRequest request, int maxBulkDivisionSteps) {
    this.batchQueue = batchQueue;
    this.request = request;
    this.maxBulkDivisionSteps = maxBulkDivisionSteps;
  }

  String enqueueSingleBulk(KeyCollection keys) {
    return enqueueBulk(keys, false);
  }

  String enqueueSingleUpsertBulk(KeyCollection keys) {
    return enqueueBulk(keys, true);
  }

  String enqueueSingleAttachmentBulk(KeyCollection keys) {
    String trackingId = nextTrackingId();
    // An attachment bulk uses up a bulk number but adds nothing to enqueuedCounter.
    batchQueue.enqueue(BulkAttachmentRequest.of(trackingId, Optional.of(keys.getEntity()), keys.getClassName(), keys.getKeys(),
        request.getTrackingEntityVersion()));
    return trackingId;
  }

  int getEnqueuedCounter() {
    return enqueuedCounter;
  }

  private String enqueueBulk(KeyCollection keys, boolean upsert) {
    String trackingId = nextTrackingId();
    batchQueue.enqueue(new BulkIndexRequest(trackingId, keys.getEntity(), keys.getClassName(), keys.getKeys(),
        request.getTrackingEntityVersion(), upsert, maxBulkDivisionSteps));
    enqueuedCounter += keys.getKeys().size();
    return trackingId;
  }

  private String nextTrackingId() {
    // Pre-increment starts numbering at 1 across all kinds: request id "abc" gives "abc-1",
    // "abc-2", and so on.
    return request.getTrackingId() + "-" + (++bulkCounter);
  }
}
